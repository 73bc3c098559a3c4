/*
 * Robolectric tests of transaction search. The form on MainActivity's tab 2 starts TranList, whose
 * rows open TranDetail. The tests check row and detail text in both languages, the seek bar labels
 * and reset, the query strings built from form values and fields, and paging on scroll. Year
 * filters are relative to YEAR, so the expected years follow the clock of the machine that runs
 * the tests.
 */
package hk.obvotix.pinnacle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TranTest {
    /**
     * Read once when the class loads. A year seek bar progress of n is expected to mean YEAR - n.
     */
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Tab 2 holds the transaction search form. Idling attaches its fragment, so tranSearcher has a
     * view.
     */
    static View openForm(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        return main.tranSearcher.getView();
    }

    /**
     * Same as PropDetailTest.start: full setup, then idle.
     */
    static <T extends android.app.Activity> T open(Class<T> c, Intent intent) {
        T activity = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void defaultSearchListsThisYearsYuenLongDealsAndOpensTheDetail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The untouched form keeps district, usage and year at position 0, the values that later
        // give district=NYL&usage=R&yr=YEAR. Six deals match.
        openForm(main).findViewById(R.id.buttonSearch).performClick();
        TranList list = open(TranList.class, shadowOf(main).getNextStartedActivity());

        ListView listView = list.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(6, list.mRef.size());
        View row = listView.getChildAt(0);
        // Row text carries the floor and unit labels, the gross area in 呎 and the price as "618
        // 萬".
        assertEquals("翠湖花園 1座", text(row, R.id.textAddress));
        assertEquals("樓層： 22", text(row, R.id.textFloor));
        assertEquals("單位： A", text(row, R.id.textBlock_no));
        assertEquals("712 呎", text(row, R.id.textGross));
        assertEquals("618 萬", text(row, R.id.textPrice));

        // Clicking row 0 passes its ref and its year to TranDetail as string extras.
        shadowOf(listView).performItemClick(0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals("T3001", next.getStringExtra("ref"));
        assertEquals(String.valueOf(YEAR), next.getStringExtra("year"));
        TranDetail detail = open(TranDetail.class, next);
        // In the detail, the price has no space before 萬, unlike the row's "618 萬".
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutDetail).getVisibility());
        View d = detail.findViewById(R.id.layoutDetail);
        assertEquals("翠湖花園 1座", text(d, R.id.textHeaderLine1));
        assertEquals("青山公路元朗段88號", text(d, R.id.textHeaderLine2));
        assertEquals("買賣合約", text(d, R.id.textNature));
        assertEquals("712 呎", text(d, R.id.textGross));
        assertEquals("618萬", text(d, R.id.textPrice));
        assertEquals("3房2廁", text(d, R.id.textLayout));
        assertEquals("高層三房", text(d, R.id.textRemark));

        // a deal with a blank remark shows the placeholder
        shadowOf(listView).performItemClick(1);
        d = open(TranDetail.class, shadowOf(list).getNextStartedActivity()).findViewById(R.id.layoutDetail);
        assertEquals(View.VISIBLE, d.getVisibility());
        assertEquals("--", text(d, R.id.textRemark));
    }

    @Test
    @Config(qualifiers = "en")
    public void detailReadsTheEnglishFeedInEnglish() {
        // The detail starts directly from a ref and this year. Under the en qualifier, its header,
        // nature and layout come in English.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranDetail.class)
                .putExtra("ref", "T3001").putExtra("year", String.valueOf(YEAR));
        View d = open(TranDetail.class, intent).findViewById(R.id.layoutDetail);
        assertEquals("Jade Lake Garden Block 1", text(d, R.id.textHeaderLine1));
        assertEquals("Agreement for Sale & Purchase", text(d, R.id.textNature));
        assertEquals("3 bedrooms, 2 bathrooms", text(d, R.id.textLayout));
    }

    @Test
    public void seekBarLabelsFollowTheBarsAndResetRestoresTheForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = openForm(main);
        SeekBar area = form.findViewById(R.id.seekBarArea);
        SeekBar year = form.findViewById(R.id.seekBarYear);
        SeekBar month = form.findViewById(R.id.seekBarMonth);
        String[] areas = {"任何面積", "500呎以下", "500 - 600呎", "600 - 800呎", "800 - 1000呎", "1000 - 1500呎", "1500呎以上"};
        // A SeekBar reports only real changes. Walking down from the top band makes every
        // setProgress a change, so each label is checked, including the one for 0.
        for (int i = areas.length - 1; i >= 0; i--) {
            area.setProgress(i);
            assertEquals(areas[i], text(form, R.id.textViewAreaValue));
        }
        // Year progress 3 counts back three years from YEAR. Month progress n reads n followed by
        // 月.
        year.setProgress(3);
        assertEquals(String.valueOf(YEAR - 3), text(form, R.id.textViewYearValue));
        month.setProgress(12);
        assertEquals("12月", text(form, R.id.textViewMonthValue));
        month.setProgress(1);
        assertEquals("1月", text(form, R.id.textViewMonthValue));

        ((Spinner) form.findViewById(R.id.spinnerDistrict)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinnerUsage)).setSelection(1);
        ((EditText) form.findViewById(R.id.editTextBuilding)).setText("朗軒");
        area.setProgress(6);
        // Reset returns both spinners to 0, clears the building, sets all three bars to 0 and
        // restores their default labels.
        form.findViewById(R.id.buttonReset).performClick();
        assertEquals(0, ((Spinner) form.findViewById(R.id.spinnerDistrict)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) form.findViewById(R.id.spinnerUsage)).getSelectedItemPosition());
        assertEquals("", text(form, R.id.editTextBuilding));
        assertEquals(0, area.getProgress() + year.getProgress() + month.getProgress());
        assertEquals("任何面積", text(form, R.id.textViewAreaValue));
        assertEquals("今年", text(form, R.id.textViewYearValue));
        assertEquals("任何月份", text(form, R.id.textViewMonthValue));
    }

    @Test
    public void formValuesBecomeTheQueryString() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = openForm(main);
        ((Spinner) form.findViewById(R.id.spinnerDistrict)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinnerUsage)).setSelection(1);
        ((EditText) form.findViewById(R.id.editTextBuilding)).setText("朗 軒");
        ((SeekBar) form.findViewById(R.id.seekBarArea)).setProgress(3);
        ((SeekBar) form.findViewById(R.id.seekBarYear)).setProgress(2);
        ((SeekBar) form.findViewById(R.id.seekBarMonth)).setProgress(5);
        form.findViewById(R.id.buttonSearch).performClick();
        TranList list = open(TranList.class, shadowOf(main).getNextStartedActivity());
        // Traced: district 1 gives NTP and usage 1 gives P, and the space in the building is
        // encoded as '+'. Area band 3 gives 600 to 800, year progress 2 gives YEAR - 2 and month 5
        // gives mth=5. Nothing matches, so TranList shows its no-record layout.
        assertEquals("&district=NTP&usage=P&bldg=%E6%9C%97+%E8%BB%92&area1=600&area2=800&yr=" + (YEAR - 2) + "&mth=5",
                ReflectionHelpers.getField(list, "queryString"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutNoRecord).getVisibility());

        // The search fields are overwritten by reflection and createQueryString is rerun. District
        // and usage 0 give NYL and R, and the empty building is left out. Band 6 sends only
        // area1=1500, year 0 gives YEAR itself and month 0 is left out.
        ReflectionHelpers.setField(list, "searchInfoDistrict", 0);
        ReflectionHelpers.setField(list, "searchInfoUsage", 0);
        ReflectionHelpers.setField(list, "searchInfoBuilding", "");
        ReflectionHelpers.setField(list, "searchInfoArea", 6);
        ReflectionHelpers.setField(list, "searchInfoYear", 0);
        ReflectionHelpers.setField(list, "searchInfoMonth", 0);
        list.createQueryString();
        assertEquals("&district=NYL&usage=R&area1=1500&yr=" + YEAR, ReflectionHelpers.getField(list, "queryString"));
    }

    @Test
    public void withoutFiltersTheListPagesOnScroll() {
        // With only an empty building extra, TranList builds an empty query string, so no filter
        // at all is applied.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranList.class).putExtra("building", "");
        TranList list = open(TranList.class, intent);
        assertEquals("", ReflectionHelpers.getField(list, "queryString"));
        ListView listView = list.findViewById(R.id.listView);
        // The adapter holds one entry more than the 20 deals, the extra row shown while more pages
        // may follow.
        assertEquals(20, list.mRef.size());
        assertEquals(21, listView.getAdapter().getCount());
        // the car park deal has no area; it and the rows after it are read whole
        assertEquals("--", list.mGross.get(list.mRef.indexOf("T3008")));
        assertFalse(list.mRef.contains(""));

        // Selecting the last row and idling loads the next page, which brings the list to 32
        // deals. Selecting row 31 adds nothing, and the adapter drops its extra row, so 32 is the
        // end.
        listView.setSelection(19);
        idle();
        assertEquals(32, list.mRef.size());
        listView.setSelection(31);
        idle();
        assertEquals(32, listView.getAdapter().getCount());
        // Clicking the last row opens the deal at that same index in mRef.
        shadowOf(listView).performItemClick(31);
        assertEquals(list.mRef.get(31), shadowOf(list).getNextStartedActivity().getStringExtra("ref"));
    }
}
