/*
 * Robolectric tests of the property list. A search from the MainActivity form tab or from
 * PropSearcherActivity opens PropList, and the tests check its rows, paging, segment button, sort
 * dialog and no-record state. The extras PropList receives are turned into a query string, which
 * is read back by reflection. Rows are read through column, which renders each row of the wrapped
 * adapter. sort drives the dialog through PropDetailTest.dialog and idles, so each reload ends
 * before the assertions.
 */
package hk.obvotix.pinnacle;

import static hk.obvotix.pinnacle.PropDetailTest.idle;
import static hk.obvotix.pinnacle.PropDetailTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PropListTest {

    @Before
    public void before() {
        PropDetailTest.syncTasks();
    }

    /**
     * Builds a PropList intent that carries the search extras unchanged.
     */
    private static Intent search(Bundle extras) {
        return new Intent(RuntimeEnvironment.getApplication(), PropList.class).putExtras(extras);
    }

    /**
     * Counts rows from the wrapped adapter, so the extra row EndlessAdapter may add is never read.
     * Each row is rendered afresh with a null convertView.
     */
    private static List<String> column(PropList list, int id) {
        ListView view = list.findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((EndlessAdapter) view.getAdapter()).getWrappedAdapter().getCount(); i++) {
            texts.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Keeps only digits and dots before parsing: "售價 : $628萬" gives 628 and "租金 : $18,500" gives
     * 18500. Text with no digit throws NumberFormatException.
     */
    private static double amount(String text) {
        return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
    }

    /**
     * Index 1 sorts by price from low to high and index 4 by rent from high to low. The idle lets
     * the reload finish.
     */
    private static void sort(PropList list, int which) {
        list.findViewById(R.id.buttonSortType).performClick();
        shadowOf(PropDetailTest.dialog()).clickOnItem(which);
        idle();
    }

    @Test
    public void searchTabOpensListOfMatchingRowsAndResetClearsIt() {
        // Tab 1 holds the property search form. Idling attaches its fragment, so propSearcher has
        // a view.
        MainActivity main = start(MainActivity.class, null);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        View form = main.propSearcher.getView();
        ((Spinner) form.findViewById(R.id.spinnerDistrict)).setSelection(1);
        ((EditText) form.findViewById(R.id.editTextPrice1)).setText("400");
        ((EditText) form.findViewById(R.id.editTextPrice2)).setText("650");
        form.findViewById(R.id.buttonSearch).performClick();
        PropList list = start(PropList.class, shadowOf(main).getNextStartedActivity());

        List<String> prices = column(list, R.id.textPrice);
        // Thirteen listings match, and every row's sale price must fall inside the typed range.
        assertEquals(13, prices.size());
        for (String price : prices) {
            assertTrue(price, price.startsWith("售價 : $") && amount(price) >= 400 && amount(price) <= 650);
        }
        assertTrue(column(list, R.id.textRent).contains("租金 : $18,500"));
        assertTrue(column(list, R.id.textStockno).contains("編號 : YL-2301"));
        ListView rows = list.findViewById(R.id.listView);
        View row = rows.getChildAt(0);
        // Clicking the first row stores that row's thumbnail view for PropListImage and starts
        // PropDetail with the row's ref and estate name.
        rows.performItemClick(row, 0, 0);
        assertSame(row.findViewById(R.id.imageThumbnail), PropListImage.getImageView(list));
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("P1001", detail.getStringExtra("ref"));
        assertEquals("翠湖花園", detail.getStringExtra("cestate"));

        // Reset returns the district spinner to position 0 and empties the price field.
        form.findViewById(R.id.buttonReset).performClick();
        assertEquals(0, ((Spinner) form.findViewById(R.id.spinnerDistrict)).getSelectedItemPosition());
        assertEquals("", ((EditText) form.findViewById(R.id.editTextPrice1)).getText().toString());
        // PropSearcherActivity hosts the same form, and its search button also starts PropList.
        PropSearcherActivity activity = start(PropSearcherActivity.class, null);
        activity.findViewById(R.id.buttonSearch).performClick();
        assertEquals(PropList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listPagesOnScrollReloadsOnSegmentAndSortAndShowsNoRecord() {
        // An empty bundle applies no filter, and the first page holds 20 rows.
        PropList list = start(PropList.class, search(new Bundle()));
        assertEquals(20, column(list, R.id.textAddress).size());
        ListView view = list.findViewById(R.id.listView);
        // A layout 40000 pixels tall brings the list's end on screen, so further pages load. After
        // two rounds of layout and idle, the adapter holds 34 entries.
        int tall = View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY);
        for (int round = 0; round < 2; round++) {
            view.measure(tall, tall);
            view.layout(0, 0, 40000, 40000);
            idle();
        }
        assertEquals(34, view.getAdapter().getCount());

        // After btnL is clicked and the list reloads, no row shows "--" for its rent.
        list.findViewById(R.id.btnL).performClick();
        idle();
        assertTrue(column(list, R.id.textRent).stream().noneMatch(r -> r.endsWith("--")));
        sort(list, 1);
        assertEquals("售價由低至高", ((TextView) list.findViewById(R.id.buttonSortType)).getText().toString());
        List<String> prices = column(list, R.id.textPrice);
        for (int i = 1; i < prices.size(); i++) {
            // Equal neighbours are allowed, since several listings can share a price.
            assertTrue(prices.toString(), amount(prices.get(i - 1)) <= amount(prices.get(i)));
        }
        sort(list, 4);
        List<String> rents = column(list, R.id.textRent);
        // The highest rent, $42,000, comes first, and the next row is no higher.
        assertEquals("租金 : $42,000", rents.get(0));
        assertTrue(amount(rents.get(0)) >= amount(rents.get(1)));

        // A building name that nothing matches shows the no-record layout and hides the list
        // layout.
        Bundle none = new Bundle();
        none.putString("building", "NOPE");
        PropList empty = start(PropList.class, search(none));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layoutNoRecord).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.layoutList).getVisibility());
    }

    private static String query(Bundle extras) {
        // Only create() runs, which is enough for the private queryString field to be built from
        // the extras.
        PropList list = Robolectric.buildActivity(PropList.class, search(extras)).create().get();
        return ReflectionHelpers.getField(list, "queryString");
    }

    @Test
    public void createQueryStringFollowsTheExtras() {
        assertEquals("", query(new Bundle()));
        Bundle b = new Bundle();
        b.putInt("district", 3);
        b.putInt("usage", 2);
        b.putInt("lstype", 1);
        b.putString("building", "翠湖 花園");
        b.putString("gross1", "500");
        b.putString("price1", "380");
        b.putString("price2", "655");
        b.putInt("sort", 1);
        // Traced: district 3 gives NFL and usage 2 gives B, and lstype 1 adds price1=0.001. The
        // building is URL-encoded with its space as '+', and gross1 becomes area1. Prices are
        // divided by 100 (380 to 3.8, 655 to 6.55), and sort 1 gives sort=price&desc=0. price1
        // therefore appears twice.
        assertEquals("&district=NFL&usage=B&price1=0.001&bldg=%E7%BF%A0%E6%B9%96+%E8%8A%B1%E5%9C%92&area1=500"
                + "&price1=3.8&price2=6.55&sort=price&desc=0", query(b));

        b = new Bundle();
        b.putInt("district", 0);
        b.putInt("lstype", 2);
        b.putString("rent2", "20000");
        b.putInt("sort", 3);
        // District 0 gives ALL and lstype 2 adds rent1=1, which appears again after rent2. rent2
        // passes through without the division applied to prices, and sort 3 gives
        // sort=rent&desc=0.
        assertEquals("&district=ALL&rent1=1&rent2=20000&rent1=1&sort=rent&desc=0", query(b));
    }
}
