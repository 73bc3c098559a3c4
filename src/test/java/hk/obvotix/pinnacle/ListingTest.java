/*
 * Robolectric tests of the property listing form. A full form is sent with a progress dialog, and
 * its success dialog finishes the screen. Each empty required field is reported in turn. A
 * building of blanks is refused with the upload error.
 */
package hk.obvotix.pinnacle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListingTest {
    /**
     * Required field ids and valid values, paired by index in the order the form checks them.
     */
    static final int[] REQUIRED = {R.id.editTextPropaddress, R.id.editTextBuilding, R.id.editTextSize,
            R.id.editTextPrice, R.id.editTextName, R.id.editTextTel};
    static final String[] VALUES = {"元朗教育路1號", "翠湖花園", "650", "580", "陳大文", "98765432"};

    Listing listing;

    @Before
    public void openForm() {
        // AsyncTask work runs at once on the calling thread, while its progress updates still
        // arrive as main-looper tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        listing = Robolectric.buildActivity(Listing.class).setup().get();
    }

    void fill(int id, String value) {
        ((EditText) listing.findViewById(id)).setText(value);
    }

    /**
     * Clicks the first view whose text is the submit label.
     */
    void send() {
        ArrayList<View> buttons = new ArrayList<>();
        listing.getWindow().getDecorView().findViewsWithText(buttons, "遞交", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aFullFormIsSentWithProgressAndTheSuccessButtonFinishes() {
        for (int i = 0; i < REQUIRED.length; i++)
            fill(REQUIRED[i], VALUES[i]);
        fill(R.id.editTextRemarks, "近港鐵 & 商場");
        ((Spinner) listing.findViewById(R.id.spinnerRegion)).setSelection(2);
        ((Spinner) listing.findViewById(R.id.spinnerBedrooms)).setSelection(3);
        send();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs posted tasks one at a time, at most 100, until progress first moves, so an
        // in-between value can be seen before idle runs the rest.
        for (int i = 0; i < 100 && progress.getProgress() == 0; i++)
            looper.runOneTask();
        assertTrue("first step " + progress.getProgress(), progress.getProgress() > 0 && progress.getProgress() < 100);
        looper.idle();
        assertEquals(100, progress.getProgress());
        assertTrue(!progress.isShowing());

        assertEquals("資料已成功送出，我們會盡快與你聯絡。", latestMessage());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("完成", done.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(listing).getResultCode());
    }

    @Test
    public void eachEmptyRequiredFieldIsNamedInTurn() {
        String[] messages = {"請輸入物業地址", "請輸入大廈/屋苑名稱", "請輸入實用面積", "請輸入售價或租金", "請輸入姓名", "請輸入聯絡電話"};
        // Each send names the first empty field. Filling that field moves the next send on to the
        // following one.
        for (int i = 0; i < REQUIRED.length; i++) {
            send();
            assertEquals(messages[i], latestMessage());
            fill(REQUIRED[i], VALUES[i]);
        }
    }

    @Test
    public void aRefusalFromTheServerShowsTheUploadError() {
        for (int i = 0; i < REQUIRED.length; i++)
            fill(REQUIRED[i], VALUES[i]);
        // Two spaces are not caught as empty: the message is the upload error, not the building
        // prompt, and the screen stays open.
        fill(R.id.editTextBuilding, "  ");
        send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("上載錯誤，請稍後再試...", latestMessage());
        assertTrue(!listing.isFinishing());
    }
}
