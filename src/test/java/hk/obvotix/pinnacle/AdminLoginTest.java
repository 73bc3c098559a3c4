/*
 * Robolectric tests of the admin login reached from the property detail menu. The menu lists the
 * upload items only while logged in, and AdminLogin refuses an empty or wrong password. A gallery
 * picture goes through PropDetailUploadPhoto, and the detail screen then restarts with one more
 * photo. A stored login holds for thirty minutes before its password is checked again. Each
 * launched activity's result is handed back to PropDetail by hand.
 */
package hk.obvotix.pinnacle;

import static hk.obvotix.pinnacle.PropDetailTest.dialog;
import static hk.obvotix.pinnacle.PropDetailTest.idle;
import static hk.obvotix.pinnacle.PropDetailTest.open;
import static hk.obvotix.pinnacle.PropDetailTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminLoginTest {
    private static final String[] LOGGED_OUT = {"管理員登入 - 上載相片", "分享物業", "取消"};
    private static final String[] LOGGED_IN = {"從相簿選擇", "登出", "分享物業", "取消"};

    @Before
    public void before() {
        PropDetailTest.syncTasks();
    }

    /**
     * Opens the menu through its click handler and returns the dialog's items after the main
     * looper has run.
     */
    private static CharSequence[] menu(PropDetail d) {
        d.menuOnClick(null);
        idle();
        return shadowOf(dialog()).getItems();
    }

    /**
     * Takes the AdminLogin request PropDetail just made, starts it and submits the password. It
     * then hands the login screen's result code and intent back to PropDetail, as if that screen
     * had finished.
     */
    private static void login(PropDetail d, String password) {
        Intent intent = shadowOf(d).getNextStartedActivityForResult().intent;
        AdminLogin login = start(AdminLogin.class, intent);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.loginOnClick(null);
        shadowOf(d).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
    }

    /**
     * Answers the ACTION_GET_CONTENT request with the picture, then returns the upload intent
     * PropDetail starts for it.
     */
    private static Intent pickFromGallery(PropDetail d, Uri picture) {
        Intent gallery = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(d).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        return shadowOf(d).getNextStartedActivityForResult().intent;
    }

    /**
     * Counts photos by clicking the header row and reading the length of the photo array extra on
     * the activity it starts.
     */
    private static int photos(PropDetail d) {
        d.findViewById(R.id.tablerowHeader).performClick();
        return shadowOf(d).getNextStartedActivity().getStringArrayExtra("photo").length;
    }

    @Test
    public void loginUploadFromGalleryAndLogout() {
        PropDetail d = open("P1013", "翠湖花園");
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertArrayEquals(LOGGED_OUT, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(0);
        // Peek, not get, leaves the request queued for the login helper. An empty password keeps
        // the screen open with a prompt.
        AdminLogin empty = start(AdminLogin.class, shadowOf(d).peekNextStartedActivityForResult().intent);
        empty.loginOnClick(null);
        assertTrue(!empty.isFinishing());
        assertEquals("請輸入密碼", shadowOf(dialog()).getMessage().toString());
        // A wrong password returns to PropDetail with a titled error dialog, closed here through
        // its negative button.
        login(d, "tp1357");
        assertEquals("密碼不正確，請再試一次！", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        login(d, "yl2468");
        assertArrayEquals(LOGGED_IN, shadowOf(dialog()).getItems());

        // A fresh detail screen for the same property shows the logged-in menu at once, so the
        // login outlives the screen that made it.
        PropDetail again = open("P1013", "翠湖花園");
        int before = photos(again);
        assertArrayEquals(LOGGED_IN, menu(again));
        shadowOf(dialog()).clickOnItem(0);
        Uri picture = Uri.parse("content://media/external/images/media/41");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The 64 by 48 JPEG is served for the picture's content URI, with a new stream built on
        // each open.
        shadowOf(again.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        Intent upload = pickFromGallery(again, picture);
        // After the upload is cancelled, PropDetail asks the gallery again, and the next pick
        // answers that request.
        start(PropDetailUploadPhoto.class, upload).onBackPressed();
        shadowOf(again).receiveResult(upload, Activity.RESULT_CANCELED, null);
        upload = pickFromGallery(again, picture);
        PropDetailUploadPhoto uploader = start(PropDetailUploadPhoto.class, upload);
        uploader.findViewById(R.id.btnUpload).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(uploader).getResultCode());
        // A successful upload finishes PropDetail and restarts it with needsReloadActivity set.
        // The restarted screen shows one more photo.
        shadowOf(again).receiveResult(upload, Activity.RESULT_OK, null);
        assertTrue(again.isFinishing());
        PropDetail reloaded = start(PropDetail.class, shadowOf(again).getNextStartedActivity());
        assertTrue(ReflectionHelpers.<Boolean>getField(reloaded, "needsReloadActivity"));
        assertEquals(before + 1, photos(reloaded));

        menu(reloaded);
        shadowOf(dialog()).clickOnItem(1);
        assertArrayEquals(LOGGED_OUT, menu(reloaded));
    }

    /** Stores a login as PropDetail.saveAdminLogin does, authenticated the given minutes ago. */
    private static long storeLogin(String password, int minutesAgo, boolean validSid) {
        // Long arithmetic keeps the milliseconds exact. For example, 31 minutes puts the time
        // 1,860,000 ms before now.
        long time = System.currentTimeMillis() - minutesAgo * 60000L;
        // The sid is the MD5 of system id, password, time and auth code, so it matches only those
        // same values. A false validSid stores x in its place.
        String sid = Utils.md5("PNC-YL01" + password + time + "YOUR_AUTH_CODE");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("adminloginsysid_record0", "PNC-YL01").putString("adminloginpassword_record0", password)
                .putLong("adminloginlastauthtime_record0", time).putString("adminloginsid_record0", validSid ? sid : "x").commit();
        return time;
    }

    private static long storedTime() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getLong("adminloginlastauthtime_record0", -1);
    }

    @Test
    public void loginHoldsThirtyMinutesThenChecksThePasswordAgain() {
        // Within thirty minutes a stored login counts without its password being checked, even a
        // wrong one.
        storeLogin("stale", 29, true);
        assertArrayEquals(LOGGED_IN, menu(open("P1001", "翠湖花園")));
        // Past thirty minutes the accepted password is checked again and the stored time is
        // renewed. Here time + 30 minutes is one minute ago, so a later value means the time was
        // reset to about now.
        long time = storeLogin("yl2468", 31, true);
        assertArrayEquals(LOGGED_IN, menu(open("P1001", "翠湖花園")));
        assertTrue(storedTime() > time + 30 * 60000L);

        // Past thirty minutes a wrong password sends the menu to AdminLogin and clears the stored
        // time to zero.
        storeLogin("stale", 31, true);
        PropDetail d = open("P1001", "翠湖花園");
        d.menuOnClick(null);
        idle();
        assertEquals(AdminLogin.class.getName(), shadowOf(d).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(0, storedTime());

        // A sid that does not match its fields means logged out, however recent the time.
        storeLogin("yl2468", 1, false);
        assertArrayEquals(LOGGED_OUT, menu(open("P1001", "翠湖花園")));
    }
}
