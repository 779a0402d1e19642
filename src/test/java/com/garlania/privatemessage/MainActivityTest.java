/*
 * Exercises MainActivity under Robolectric through its buttons, dialogs and permission callbacks.
 * The tests cover the start-up permission and overlay requests, encryption with the default
 * cipher, and creating, choosing and sharing cipher files in the MyCipher folder. They also cover
 * the count that triggers the interstitial ad. Small helpers click, type and read views by id, and
 * option opens the options dialog and clicks a button inside it. Each test gets a fresh activity
 * from start(), which first resets the static ad counter and grants overlay permission.
 */
package com.garlania.privatemessage;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The default cipher's output for "hello world" and for "Hello world", since case is dropped;
     * FloatingViewServiceTest reuses it.
     */
    static final String HELLO_CODE = "xxeE10x1xAAwqxAAwqxwqeXX90E1x741zExwqeXXxcVqQxAAwqr091Ex1";
    MainActivity activity;
    /**
     * Folder where the activity writes and lists .cipx files; the tests read and write it
     * directly.
     */
    File myCipher = new File(Environment.getExternalStorageDirectory(), "MyCipher");

    @Before
    public void start() throws Exception {
        // MainActivity counts toward the interstitial in a static field, which outlives one activity
        Field adCount = MainActivity.class.getDeclaredField("adCount");
        adCount.setAccessible(true);
        // Every test starts from the same counter value, so the ad counts expected in
        // everyThirdActionShowsInterstitial do not depend on test order.
        adCount.set(null, 3);
        // Must be set before setup, because the activity checks overlay permission while starting;
        // with false it opens the overlay settings screen instead of starting the service.
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void option(int id) {
        click(R.id.options_button);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
    }

    /**
     * Writes 27 lines prefix0 to prefix26, one code per letter a to z and then space, the same
     * order the creation screen steps through.
     */
    void writeCipher(String name, String prefix) throws Exception {
        myCipher.mkdirs();
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < 27; i++) {
            codes.append(String.format("%s%d\n", prefix, i));
        }
        Files.write(new File(myCipher, name).toPath(), codes.toString().getBytes());
    }

    /**
     * Drains the started-for-result queue until it finds request code 2084, so intents read here
     * are consumed; it gives null if none matches.
     */
    Intent overlayRequest(Activity started) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(started).getNextStartedActivityForResult()) != null) {
            if (request.requestCode == 2084) {
                return request.intent;
            }
        }
        return null;
    }

    /**
     * Takes the next started service off the queue, so each call sees a different one.
     */
    String startedService(Activity started) {
        return shadowOf(started).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void startAsksForStorageAndOverlay() {
        assertEquals(FloatingViewService.class.getName(), startedService(activity));
        // The start-up request asks for two permissions at once;
        // storageAnswerMakesDefaultCipherOrShowsError answers both.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        ShadowSettings.setCanDrawOverlays(false);
        Activity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayRequest(refused).getAction());
        assertNull(shadowOf(refused).getNextStartedService());
    }

    @Test
    public void overlayAnswerStartsServiceOrFinishes() {
        // Clears the service started by start()'s activity, so startedService below can only see
        // the one started by the allowed activity.
        shadowOf(activity).clearStartedServices();
        ShadowSettings.setCanDrawOverlays(false);
        Activity allowed = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Permission turns on before the result arrives, and the result is RESULT_CANCELED either
        // way, so the activity must recheck the permission rather than trust the result code.
        ShadowSettings.setCanDrawOverlays(true);
        // the overlay settings screen answers RESULT_CANCELED even when the user allows it
        shadowOf(allowed).receiveResult(overlayRequest(allowed), Activity.RESULT_CANCELED, null);
        assertEquals(FloatingViewService.class.getName(), startedService(allowed));

        ShadowSettings.setCanDrawOverlays(false);
        Activity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(refused).receiveResult(overlayRequest(refused), Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertTrue(toast().startsWith("Draw over other app permission"));
    }

    @Test
    public void storageAnswerMakesDefaultCipherOrShowsError() throws Exception {
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // With one of the two permissions denied, the activity shows the permission_allow_txt
        // dialog and writes no folder.
        activity.onRequestPermissionsResult(1, permissions, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_allow_txt), shadowOf(error).getMessage());
        assertFalse(myCipher.exists());

        // With both granted, defaultcipher.cipx holds MainActivity.CIPHER one entry per line.
        activity.onRequestPermissionsResult(1, permissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        List<String> lines = Files.readAllLines(new File(myCipher, "defaultcipher.cipx").toPath());
        assertEquals(List.of(MainActivity.CIPHER), lines);
    }

    @Test
    public void encryptsAndDecryptsWithDefaultCipher() {
        click(R.id.encrypt_button);
        // Empty input encrypts to empty output.
        assertEquals("", text(R.id.encoded_text));

        type(R.id.decoded_text, "Hello world");
        click(R.id.encrypt_button);
        assertEquals(HELLO_CODE, text(R.id.encoded_text));

        type(R.id.decoded_text, HELLO_CODE);
        click(R.id.decrypt_button);
        // Decrypted text also goes to encoded_text, and it comes back lowercase.
        assertEquals("hello world", text(R.id.encoded_text));
    }

    @Test
    public void clearEmptiesBothFields() {
        type(R.id.decoded_text, "abc");
        click(R.id.encrypt_button);
        click(R.id.clear_button);
        // The concatenation is empty only if both fields are empty.
        assertEquals("", text(R.id.decoded_text) + text(R.id.encoded_text));
    }

    @Test
    public void shareTextSendsEncodedText() {
        type(R.id.decoded_text, "hello world");
        click(R.id.encrypt_button);
        click(R.id.share_button);
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
        // does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(HELLO_CODE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsDialogOpensCreation() {
        click(R.id.options_button);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.findViewById(R.id.create_button).performClick();
        assertFalse(options.isShowing());
        assertTrue(shown(R.id.creation_layout));
        assertFalse(shown(R.id.cipher_layout));
    }

    @Test
    public void createsCipherFileAndCancelRestoresDefault() throws Exception {
        // Creation steps through 27 slots, and for_text shows a to z and then SPACE; the codes
        // typed are k00 to k26.
        option(R.id.create_button);
        for (int i = 0; i < 27; i++) {
            assertEquals(i < 26 ? String.valueOf((char) ('a' + i)) : "SPACE", text(R.id.for_text));
            type(R.id.code_entry, String.format("k%02d", i));
            click(R.id.set_code_button);
        }
        // After the 27th code, for_text shows done_txt and sub_for_text is hidden.
        assertEquals(activity.getString(R.string.done_txt), text(R.id.for_text));
        assertFalse(shown(R.id.sub_for_text));

        type(R.id.cipher_name_entry, "mine");
        click(R.id.create_file_button);
        assertEquals(activity.getString(R.string.file_created_txt), toast());
        assertTrue(shown(R.id.cipher_layout));
        List<String> lines = Files.readAllLines(new File(myCipher, "mine.cipx").toPath());
        assertEquals(27, lines.size());
        // The last line, k26, is the code for space.
        assertEquals("k26", lines.get(26));

        option(R.id.create_button);
        // The name field still holds "mine", so the second attempt hits file_exists_txt and stays
        // on the creation screen.
        click(R.id.create_file_button);
        assertEquals(activity.getString(R.string.file_exists_txt), toast());
        assertTrue(shown(R.id.creation_layout));
        click(R.id.cancel_button);
        // Cancel returns to the cipher screen with the default cipher in use, so "hello world"
        // still gives HELLO_CODE.
        assertTrue(shown(R.id.cipher_layout));
        type(R.id.decoded_text, "hello world");
        click(R.id.encrypt_button);
        assertEquals(HELLO_CODE, text(R.id.encoded_text));
    }

    @Test
    public void setCodeRefusesBadEntriesAndFileNeedsName() {
        option(R.id.create_button);
        type(R.id.code_entry, "a-b");
        click(R.id.set_code_button);
        assertEquals(activity.getString(R.string.special_char_txt), toast());
        // No slot of the new cipher is set yet, yet a code from the default cipher is refused as
        // already assigned.
        type(R.id.code_entry, MainActivity.CIPHER[5]);
        click(R.id.set_code_button);
        assertEquals(activity.getString(R.string.already_assigned_txt), toast());
        type(R.id.code_entry, "");
        click(R.id.set_code_button);
        assertEquals("a", text(R.id.for_text));
        // The empty entry neither advances past "a" nor shows a toast, so the count stays at the
        // two refusals.
        assertEquals(2, ShadowToast.shownToastCount());

        click(R.id.create_file_button);
        assertEquals(activity.getString(R.string.enter_filename_txt), toast());
        assertTrue(shown(R.id.creation_layout));
    }

    @Test
    public void choosesCipherFileWrappingAroundAndUsesIt() throws Exception {
        myCipher.mkdirs();
        option(R.id.choose_button);
        // The folder exists but holds no file, so the selection screen is never shown.
        assertEquals(activity.getString(R.string.no_cipher_txt), toast());
        assertFalse(shown(R.id.cipher_selection_layout));

        writeCipher("a.cipx", "k");
        writeCipher("b.cipx", "m");
        option(R.id.choose_button);
        assertTrue(shown(R.id.cipher_selection_layout));
        String first = text(R.id.cipher_name_text);
        // With two files, up twice returns to the first name, so the list wraps around.
        click(R.id.up_button);
        assertNotEquals(first, text(R.id.cipher_name_text));
        click(R.id.up_button);
        assertEquals(first, text(R.id.cipher_name_text));
        click(R.id.down_button);
        assertNotEquals(first, text(R.id.cipher_name_text));
        // Listing order is not fixed, so one more down (which wraps) lands on a.cipx whichever
        // file came first.
        if (!text(R.id.cipher_name_text).equals("a.cipx")) {
            click(R.id.down_button);
        }
        click(R.id.get_cipher_button);
        assertTrue(shown(R.id.cipher_layout));

        type(R.id.decoded_text, "ab z");
        click(R.id.encrypt_button);
        assertEquals("k0k1k26k25", text(R.id.encoded_text));
        type(R.id.decoded_text, "k0k1k26k25");
        click(R.id.decrypt_button);
        assertEquals("ab z", text(R.id.encoded_text));
    }

    @Test
    public void sharesChosenCipherFile() throws Exception {
        writeCipher("a.cipx", "k");
        // Only one file exists, so it is the chosen one without any navigation.
        option(R.id.choose_button);
        click(R.id.share_cipher_button);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared through a content URI whose path is ciphers/ plus the file name,
        // again inside a chooser.
        assertEquals("content://com.example.privatemessage/ciphers/a.cipx",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void helpShowsDialog() {
        click(R.id.help_button);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.help_title_txt), shadowOf(help).getTitle());
        assertEquals(activity.getString(R.string.help_txt), shadowOf(help).getMessage());
    }

    @Test
    public void everyThirdActionShowsInterstitial() {
        // An array, so the anonymous subclass can change the count.
        int[] shows = {0};
        // The override counts calls without clearing the loaded flag set by loadAd below, and
        // without calling any listener.
        MainActivity.bigAd = new InterstitialAd(activity) {
            @Override
            public void show() {
                shows[0]++;
            }
        };
        MainActivity.bigAd.loadAd(null);
        type(R.id.decoded_text, "abc");
        click(R.id.encrypt_button);
        click(R.id.decrypt_button);
        // With the counter reset in start(), two actions show nothing and the third shows the
        // first ad; three more actions, the sixth in all, show the second.
        assertEquals(0, shows[0]);
        click(R.id.encrypt_button);
        assertEquals(1, shows[0]);
        click(R.id.encrypt_button);
        click(R.id.encrypt_button);
        click(R.id.encrypt_button);
        assertEquals(2, shows[0]);
    }
}
