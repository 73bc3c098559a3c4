/*
 * Robolectric tests of app start. The splash screen hands over to MainActivity, and the tests
 * check its five tabs, the selected tab colour and the back behaviour. Without a network, the
 * splash shows a dialog and starts nothing. Native graphics mode lets the optional screenshot draw
 * the real window into a bitmap.
 */
package hk.obvotix.pinnacle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void splashLeadsToMainWithFiveTabsAndBackReturnsToFirst() throws Exception {
        // Tasks run inline. The test joins mSplashThread for up to ten seconds, so whatever that
        // thread starts has been recorded before the next started activity is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.mSplashThread.join(10000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.tabs);
        String[] names = {"主目錄", "樓盤搜尋", "成交紀錄", "按揭計算", "更多..."};
        assertEquals(names.length, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            // Labels are read from each tab's custom view and must follow this order.
            TextView text = tabs.getTabAt(i).getCustomView().findViewById(R.id.textView2);
            assertEquals(names[i], text.getText().toString());
        }
        int white = ContextCompat.getColor(main, R.color.white);
        TextView first = tabs.getTabAt(0).getCustomView().findViewById(R.id.textView2);
        assertEquals(white, first.getCurrentTextColor());

        // When the screenshot system property holds a file path, the main screen is saved there as
        // a PNG. The decor view must already be laid out, because Bitmap.createBitmap throws for a
        // zero width or height.
        String shot = System.getProperty("screenshot");
        if (shot != null) {
            View decor = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File(shot).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("main screen saved to " + file);
        }

        // Selecting tab 2 moves the view pager to page 2 and turns that tab's label white.
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.viewPager.getCurrentItem());
        TextView third = tabs.getTabAt(2).getCustomView().findViewById(R.id.textView2);
        assertEquals(white, third.getCurrentTextColor());
        // The first back press returns to page 0 without finishing; a back press on page 0
        // finishes the activity.
        main.onBackPressed();
        assertEquals(0, main.viewPager.getCurrentItem());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutNetworkTheSplashShowsTheConnectionFailedDialogAndStays() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing the active network info makes the device look offline before the splash is
        // created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, mSplashThread is not alive, whether it never started or has already ended.
        // The no-internet dialog is shown, and no activity was started.
        assertFalse(splash.mSplashThread.isAlive());
        assertEquals("無法連接互聯網，請檢查網絡設定。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
