/*
 * Robolectric tests that open the property detail screen for a listing ref and estate name, then
 * check what it shows and which intents its buttons start. They also cover the photo viewer, visit
 * history and enquiry form that the screen leads to. Each test first reruns syncTasks so AsyncTask
 * work runs inline. Every activity is started through start, which drains the main looper after
 * setup so that posted results reach the views before the assertions. PropListTest reuses
 * syncTasks, idle, start and dialog from here, so changing them affects both classes.
 */
package hk.obvotix.pinnacle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PropDetailTest {

    /**
     * With Runnable::run as the executor, a task's background work runs on the calling thread as
     * soon as the task is executed. Anything the task posts to the main thread still waits for
     * idle().
     */
    static void syncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible. The idle
     * afterwards delivers work posted during those steps, such as task results.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Passes the listing as the "ref" and "cestate" extras, the same keys PropList puts on the
     * intent it starts for a row.
     */
    static PropDetail open(String ref, String cestate) {
        return start(PropDetail.class, new Intent(RuntimeEnvironment.getApplication(), PropDetail.class)
                .putExtra("ref", ref).putExtra("cestate", cestate));
    }

    /**
     * Casts to TextView, so an id that belongs to another view type throws ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns only the most recent AlertDialog shown, or null if none has been shown.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Before
    public void before() {
        syncTasks();
    }

    @Test
    public void saleDetailShowsItsFieldsAndActions() {
        PropDetail d = open("P1001", "翠湖花園");
        assertEquals("翠湖花園 1座", text(d, R.id.textHeaderLine1));
        assertEquals("$628萬", text(d, R.id.textPrice));
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutMap).getVisibility());
        ImageView thumbnail = d.findViewById(R.id.imageThumbnail);
        // A drawable created from any resource other than placeholder means that a loaded image
        // replaced the thumbnail.
        assertTrue(shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
        assertEquals(9, ((ListView) d.findViewById(R.id.tranListView)).getAdapter().getCount());
        // Opening the detail records its estate name in the first history slot of the default
        // shared preferences.
        assertEquals("翠湖花園", android.preference.PreferenceManager.getDefaultSharedPreferences(d).getString("prophis_record0", ""));

        shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        d.findViewById(R.id.tablerowTel).performClick();
        // The dialog lists one "致電" item per contact, in order, so item 1 dials the second
        // contact's number.
        assertArrayEquals(new CharSequence[]{"致電 陳志明", "致電 李美玲"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("tel:91234502", shadowOf(d).getNextStartedActivity().getDataString());
        d.findViewById(R.id.streetviewbtn).performClick();
        assertEquals("com.google.android.apps.maps", shadowOf(d).getNextStartedActivity().getPackage());
        // mortcal passes the sale price as the string "628", the number shown in "$628萬".
        d.mortcal(null);
        assertEquals("628", shadowOf(d).getNextStartedActivity().getStringExtra("price"));
        // The started activity is a chooser, so the shared text is read from the send intent it
        // wraps in EXTRA_INTENT.
        d.shareOnClick(null);
        Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String share = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(share, share.contains("\n翠湖花園 1座\n") && share.contains("$628萬") && share.endsWith("ref=P1001\n查詢熱線 : 91234501"));

        // A WhatsApp activity with an https VIEW filter is registered in the shadow package
        // manager so that the intent from showAlertDialogWhatsapp resolves.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(d.getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(d.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        d.showAlertDialogWhatsapp(null);
        // The URL carries the hotline 91234501 with 852 in front, and a message that includes the
        // stock number YL-2301.
        String wa = shadowOf(d).getNextStartedActivity().getDataString();
        assertTrue(wa, wa.startsWith("https://api.whatsapp.com/send?phone=85291234501&text=") && wa.contains("YL-2301"));
    }

    @Test
    public void leaseGreenFormAndEmptyFieldBranches() {
        // P1004 has only a rent, so the price reads "--" and the rent gets a thousands separator.
        PropDetail lease = open("P1004", "翠湖花園");
        assertEquals("--", text(lease, R.id.textPrice));
        assertEquals("$14,800", text(lease, R.id.textRent));

        // A green form listing relabels the price and shows its hosprice with a space before 萬.
        // P1028, which has no hosprice, hides that row.
        PropDetail green = open("P1027", "欣朗苑");
        assertEquals("售價 (綠表)", text(green, R.id.lablePrice));
        assertEquals("$562 萬", text(green, R.id.textHosprice));
        assertEquals(View.GONE, open("P1028", "欣朗苑").findViewById(R.id.tableHosprice).getVisibility());

        // Car park P1024 lacks a facing, a gross area and photos: facing falls back to "--", the
        // gross row is hidden and the thumbnail stays the placeholder.
        PropDetail parking = open("P1024", "御峰");
        assertEquals("--", text(parking, R.id.textFacing));
        assertEquals(View.GONE, parking.findViewById(R.id.tableRowGross).getVisibility());
        ImageView placeholder = parking.findViewById(R.id.imageThumbnail);
        assertEquals(R.drawable.placeholder, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, open("NOPE", "").findViewById(R.id.layoutNoRecord).getVisibility());
    }

    @Test
    public void unreachableFeedShowsTheConnectionFailedDialog() throws Exception {
        // The detail is opened inside FeedServerListener.feedDown. The dialog must carry the app's
        // no-connection string, and the loading layout is still visible afterwards.
        PropDetail d = FeedServerListener.feedDown(() -> open("P1001", "翠湖花園"));
        assertEquals(d.getString(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT),
                shadowOf(dialog()).getMessage().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutLoading).getVisibility());
    }

    @Test
    @Config(qualifiers = "en")
    public void englishLocaleReadsTheEnglishFeed() {
        // Under the en qualifier, the district, street and building names come out in English, and
        // the price is given in millions with three decimals, "$3.850".
        PropDetail d = open("P1027", "Yan Long Court");
        assertEquals("Yuen Long", text(d, R.id.textDistrict));
        assertEquals("8 Long Yat Road", text(d, R.id.textCstreet));
        assertEquals("Yan Long Court Long Yee House", text(d, R.id.textCbuilding));
        assertEquals("$3.850 " + d.getString(R.string.Million), text(d, R.id.textPrice));
        assertTrue(d.exportToText().contains("\nYan Long Court Long Yee House\n"));
    }

    @Test
    public void photoViewerPagesWithTitleAndNoPhotoView() {
        PropDetail d = open("P1001", "翠湖花園");
        // Clicking the header row starts PhotoViewerV2, and its intent is handed to start so the
        // viewer runs here.
        d.findViewById(R.id.tablerowHeader).performClick();
        PhotoViewerV2 viewer = start(PhotoViewerV2.class, shadowOf(d).getNextStartedActivity());
        ViewPager pager = viewer.findViewById(R.id.pager);
        // Four photos give four pages, and the title counts from 1, so page index 2 reads "3 / 4".
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("相片 - 1 / 4", viewer.getTitle().toString());
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.layoutLoading).getVisibility());
        pager.setCurrentItem(2);
        assertEquals("相片 - 3 / 4", viewer.getTitle().toString());

        // P1008 has no photos, so the viewer shows its no-photo layout and a title without a
        // counter.
        PropDetail none = open("P1008", "翠湖花園");
        none.findViewById(R.id.tablerowHeader).performClick();
        PhotoViewerV2 empty = start(PhotoViewerV2.class, shadowOf(none).getNextStartedActivity());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layoutNoPhoto).getVisibility());
        assertEquals("相片", empty.getTitle().toString());
    }

    @Test
    public void historyListsVisitedEstatesNewestFirstAndSearchesOnTap() {
        PropDetail d = open("P1027", "欣朗苑");
        for (String estate : new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "C", "", "I"}) {
            d.savePropHis(estate);
        }
        PropHis his = start(PropHis.class, null);
        String[] shown = new String[his.getListAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = (String) his.getListAdapter().getItem(i);
        }
        assertArrayEquals(new String[]{"I", "C", "H", "G", "F", "E", "D", "B", "A"}, shown);
        // Position 1 holds "C", which PropList receives as the "building" extra.
        his.getListView().performItemClick(null, 1, 1);
        Intent search = shadowOf(his).getNextStartedActivity();
        assertEquals(PropList.class.getName(), search.getComponent().getClassName());
        assertEquals("C", search.getStringExtra("building"));
    }

    @Test
    public void enquiryRefusesMissingFieldAndSendsFullOne() {
        PropDetail d = open("P1004", "翠湖花園");
        d.enquiryOnClick(null);
        // enquiryOnClick starts PropEnquiry for a result, so the intent comes from
        // getNextStartedActivityForResult.
        PropEnquiry form = start(PropEnquiry.class, shadowOf(d).getNextStartedActivityForResult().intent);
        ((EditText) form.findViewById(R.id.editTextEnquiryName)).setText("陳大文");
        ((EditText) form.findViewById(R.id.editTextEnquiryMessage)).setText("想約星期六睇樓");
        // With the phone left empty, sending is refused with the "請輸入電話" dialog and nothing is
        // sent.
        form.findViewById(R.id.btnEnquirySend).performClick();
        assertEquals("請輸入電話", shadowOf(dialog()).getMessage().toString());

        ((EditText) form.findViewById(R.id.editTextEnquiryPhone)).setText("98765432");
        form.findViewById(R.id.btnEnquirySend).performClick();
        // idle delivers the result of the send so that the success dialog is shown.
        idle();
        assertEquals("查詢已成功發送,我們會盡快與你聯絡。", shadowOf(dialog()).getMessage().toString());
        // Confirming the success dialog finishes the form with RESULT_OK, the result PropDetail
        // gets back.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }
}
