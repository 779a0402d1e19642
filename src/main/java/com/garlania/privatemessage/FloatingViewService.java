/*
 * Shows a small text panel in a window drawn over other apps, whose text is encrypted or decrypted
 * in place by MainActivity's static helpers. onCreate inflates the panel and adds it to the window
 * manager. onDestroy removes it, so the panel lasts exactly as long as the service. The handlers
 * take a View so they can serve as click handlers, and close only stops the service, leaving
 * removal to onDestroy.
 */
package com.garlania.privatemessage;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class FloatingViewService extends Service {
    WindowManager windowManager;
    View floatingView;
    EditText floatingText;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        floatingView = LayoutInflater.from(this).cloneInContext(this).inflate(R.layout.floating_view, null);
        floatingText = floatingView.findViewById(R.id.floating_text);
        // Android O and later accept only TYPE_APPLICATION_OVERLAY for windows over other apps;
        // older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);
    }

    public void encrypt(View v) {
        floatingText.setText(MainActivity.performEncryption(floatingText.getText().toString()));
    }

    public void decrypt(View v) {
        floatingText.setText(MainActivity.performDecryption(floatingText.getText().toString()));
    }

    public void close(View v) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        windowManager.removeView(floatingView);
    }
}
