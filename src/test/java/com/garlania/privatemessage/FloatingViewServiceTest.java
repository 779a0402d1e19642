/*
 * Drives the floating panel end to end under Robolectric. It starts MainActivity and creates the
 * service, then picks the panel out of the views the shadow window manager holds. It checks that
 * the panel's encrypt and decrypt buttons round-trip the field's text, that close stops the
 * service, and that destroying the service removes the panel.
 */
package com.garlania.privatemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewServiceTest {
    @Test
    public void panelEncryptsDecryptsAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        // The panel calls MainActivity's static encryption helpers, so the activity is set up
        // before the service is created.
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<FloatingViewService> controller = Robolectric.buildService(FloatingViewService.class).create();
        FloatingViewService service = controller.get();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        // The service's onCreate adds the panel last, so it is the final entry in the window list.
        View panel = windows.getViews().get(windows.getViews().size() - 1);
        TextView field = panel.findViewById(R.id.floating_text);

        field.setText("hello world");
        panel.findViewById(R.id.floating_encrypt).performClick();
        assertEquals(MainActivityTest.HELLO_CODE, field.getText().toString());
        panel.findViewById(R.id.floating_decrypt).performClick();
        // The input is already lowercase, so the round trip is exact; decryption returns
        // lowercase, as MainActivityTest shows with "Hello world".
        assertEquals("hello world", field.getText().toString());

        panel.findViewById(R.id.floating_close).performClick();
        // close only calls stopSelf, and Robolectric does not run onDestroy on its own, so
        // destroy() is needed before the panel is gone.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(windows.getViews().contains(panel));
    }
}
