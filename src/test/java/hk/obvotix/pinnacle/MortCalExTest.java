/*
 * Drives the mortgage screens end to end under Robolectric: a property page opens the calculator,
 * the calculator's three modes pass values to each other, and the detail screen totals, saves,
 * shares and renders its results. Each test builds an activity and drains the main looper with
 * idle so posted work runs. It then clicks views, types into fields and checks the formatted text
 * that results. The setup method makes AsyncTask work run inline, so its results are in place once
 * idle returns. Two tests fetch pages over HTTP, so they need a reachable server.
 */
package hk.obvotix.pinnacle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MortCalExTest {

    @Before
    public void runTasksAtOnce() {
        // Runs every AsyncTask body on the calling thread, so background work is done before the
        // call that started it returns; this must be in place before any test builds an activity.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including posted UI updates and
        // AsyncTask completions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /**
     * Depth-first search for the first Button whose label equals wanted; returns null when none
     * matches, so a caller that clicks the result fails with a NullPointerException.
     */
    private static View withText(View view, String wanted) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(wanted)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static MortCalEx calculatorIn(MortActivity activity) {
        // The calculator fragment is expected in the flContent container.
        return (MortCalEx) activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    @Test
    public void propDetailPriceInTenThousandsFeedsMonthlyPaymentModeAndCalculate() {
        PropDetail detail = Robolectric.buildActivity(PropDetail.class,
                new Intent().putExtra("ref", "P1001").putExtra("cestate", "")).setup().get();
        idle();
        // The price this button passes is in units of ten thousand, so 628 becomes 6,280,000 on
        // the calculator, with a 70% loan of 4,396,000.
        withText(detail.getWindow().getDecorView(), "按揭計算").performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals("628", open.getStringExtra("price"));
        MortActivity activity = Robolectric.buildActivity(MortActivity.class, open).setup().get();
        idle();
        View r = calculatorIn(activity).getView();
        assertEquals("6,280,000", text(r, R.id.editTextPrice));
        assertEquals("4,396,000", text(r, R.id.editTextLoanAmount));

        // At 6,500,000 with the default 70%, 25 years and 2.5%, the loan is 4,550,000, the down
        // payment is the other 1,950,000, and the payment is 20,412.
        type(r, R.id.editTextPrice, "6500000");
        assertEquals("4,550,000", text(r, R.id.editTextLoanAmount));
        assertEquals("HK$ 1,950,000", text(r, R.id.textViewDownPayment));
        assertEquals("HK$ 20,412", text(r, R.id.textViewMonthlyPayment));
        type(r, R.id.editTextLoan, "60");
        assertEquals("3,900,000", text(r, R.id.editTextLoanAmount));
        type(r, R.id.editTextYears, "30");
        assertEquals("HK$ 15,410", text(r, R.id.textViewMonthlyPayment));
        type(r, R.id.editTextInterestRate, "3.5");
        assertEquals("HK$ 17,513", text(r, R.id.textViewMonthlyPayment));
        // A typed loan amount works back to a whole percentage: 4,000,000 / 6,500,000 is 61.5%,
        // shown as 62, and the down payment uses the rounded value, 6,500,000 × 38% = 2,470,000.
        type(r, R.id.editTextLoanAmount, "4000000");
        assertEquals("62", text(r, R.id.editTextLoan));
        assertEquals("HK$ 2,470,000", text(r, R.id.textViewDownPayment));

        // Reset restores 5,000,000, 70%, 25 years and 2.5%, which give the 15,702 payment also
        // checked in the rules test.
        r.findViewById(R.id.buttonReset).performClick();
        assertEquals("5,000,000", text(r, R.id.editTextPrice));
        assertEquals("70", text(r, R.id.editTextLoan));
        assertEquals("25", text(r, R.id.editTextYears));
        assertEquals("2.5", text(r, R.id.editTextInterestRate));
        assertEquals("HK$ 15,702", text(r, R.id.textViewMonthlyPayment));

        // The detail screen receives the raw values, with no commas or currency prefix.
        r.findViewById(R.id.buttonCal).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MortCalExDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("5000000", next.getStringExtra("price"));
        assertEquals("70", next.getStringExtra("loan"));
        assertEquals("25", next.getStringExtra("years"));
        assertEquals("2.5", next.getStringExtra("interestrate"));
    }

    @Test
    public void fractionalOrUnreadablePriceExtra() {
        // A fractional price in ten-thousands keeps its fraction (628.8 becomes 6,288,000), and a
        // price that cannot be parsed falls back to the 5,000,000 default.
        MortActivity activity = Robolectric.buildActivity(MortActivity.class,
                new Intent().putExtra("price", "628.8")).setup().get();
        idle();
        assertEquals("6,288,000", text(calculatorIn(activity).getView(), R.id.editTextPrice));
        activity = Robolectric.buildActivity(MortActivity.class, new Intent().putExtra("price", "abc")).setup().get();
        idle();
        assertEquals("5,000,000", text(calculatorIn(activity).getView(), R.id.editTextPrice));
    }

    @Test
    public void tabPriceAndYearsModesKeepValuesAndRefuseAnImpossibleTerm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View r = main.mortCalEx.getView();
        assertTrue(r instanceof MortCalExLayout);

        // Price mode starts from the payment shown in payment mode.
        r.findViewById(R.id.btnPrice).performClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.layoutPrice).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.layoutMP).getVisibility());
        assertEquals("15,702", text(r, R.id.editTextMonthlyPayment2));
        // A 20,000 payment over 25 years at 2.5% supports a loan of about 20,000 × 222.9 =
        // 4,458,148, and at 70% that means a price of 4,458,148 / 0.7 = 6,368,784.
        type(r, R.id.editTextMonthlyPayment2, "20000");
        assertEquals("4,458,148", text(r, R.id.editTextLoanAmount2));
        assertEquals("HK$ 6,368,784", text(r, R.id.textViewPrice2));
        // Twenty years shrink the loan to 3,774,276 and the price to 5,391,823; a 50% loan then
        // roughly doubles the price from the loan, to 7,548,553.
        type(r, R.id.editTextYears2, "20");
        assertEquals("3,774,276", text(r, R.id.editTextLoanAmount2));
        assertEquals("HK$ 5,391,823", text(r, R.id.textViewPrice2));
        type(r, R.id.editTextLoan2, "50");
        assertEquals("HK$ 7,548,553", text(r, R.id.textViewPrice2));

        // Years mode carries the price and loan over and starts from the 20-year term; a 30,000
        // payment clears the loan in 12 years.
        r.findViewById(R.id.btnYears).performClick();
        assertEquals("7,548,553", text(r, R.id.editTextPrice3));
        assertEquals("3,774,276", text(r, R.id.editTextLoanAmount3));
        assertEquals("20", text(r, R.id.textViewYears3));
        type(r, R.id.editTextMonthlyPayment3, "30000");
        assertEquals("12", text(r, R.id.textViewYears3));
        // 7,000 a month is below the first month's interest, 3,774,276 × 0.025 / 12 ≈ 7,863, so
        // the loan never falls and the error text takes the place of the years.
        type(r, R.id.editTextMonthlyPayment3, "7000");
        assertEquals("輸入錯誤！", text(r, R.id.textViewYears3));
        // Calculating while that error shows puts it in a dialog and starts no activity.
        r.findViewById(R.id.buttonCal3).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("輸入錯誤！", shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Back in payment mode the price and the 50% come across, but the term stays at payment
        // mode's own 25 years.
        r.findViewById(R.id.btnMP).performClick();
        assertEquals("7,548,553", text(r, R.id.editTextPrice));
        assertEquals("50", text(r, R.id.editTextLoan));
        assertEquals("25", text(r, R.id.editTextYears));

        // a loan percentage of 0 leaves no price to work back to
        r.findViewById(R.id.btnPrice).performClick();
        type(r, R.id.editTextLoan2, "0");
        assertEquals("HK$ 0", text(r, R.id.textViewPrice2));
        r.findViewById(R.id.btnYears).performClick();
        assertEquals("0", text(r, R.id.editTextPrice3));
    }

    @Test
    public void rotationKeepsTheValuesWithoutAddingWatchers() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View r = controller.get().mortCalEx.getView();
        r.findViewById(R.id.btnPrice).performClick();
        type(r, R.id.editTextMonthlyPayment2, "20000");
        EditText payment = r.findViewById(R.id.editTextMonthlyPayment2);
        // Counts the field's text watchers through TextView's private listener list, so the check
        // after recreation shows no watcher was attached twice.
        int watchers = ((List<?>) ReflectionHelpers.getField(payment, "mListeners")).size();
        // Recreating the activity, as on rotation, must hand back the very same fragment view, not
        // a rebuilt one.
        controller.recreate();
        idle();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MortCalEx) assertSame(r, f.getView());
        }
        assertEquals(watchers, ((List<?>) ReflectionHelpers.getField(payment, "mListeners")).size());
        // The price worked out before recreation is still shown.
        assertEquals("HK$ 6,368,784", text(r, R.id.textViewPrice2));
    }

    @Test
    public void wordLineShowsWhileKeyboardIsUpAndTapSwitchesLanguage() {
        MortCalExActivity activity = Robolectric.buildActivity(MortCalExActivity.class).setup().get();
        idle();
        MortCalExLayout layout = (MortCalExLayout) activity.getSupportFragmentManager()
                .findFragmentById(R.id.flContent).getView();
        View words = layout.findViewById(R.id.layoutWordAmount);
        EditText price = layout.findViewById(R.id.editTextPrice);
        // The word line stays hidden until the layout is measured.
        price.requestFocus();
        assertEquals(View.GONE, words.getVisibility());
        int width = MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY);
        // Measuring at 150 pixels high while the price field has focus shows the word line, which
        // first reads the 5,000,000 default in English.
        layout.measure(width, MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, words.getVisibility());
        assertEquals("Five Million Dollars", text(layout, R.id.textWordAmount));
        // Tapping the line switches it to Chinese, and later typing updates the words at once.
        words.performClick();
        assertEquals("伍佰萬圓整", text(layout, R.id.textWordAmount));
        price.setText("12345678");
        assertEquals("壹仟貳佰叁拾肆萬伍仟陸佰柒拾捌圓整", text(layout, R.id.textWordAmount));
        // Moving focus to another field hides the line, and a new short measure does not bring it
        // back.
        layout.findViewById(R.id.editTextLoan).requestFocus();
        assertEquals(View.GONE, words.getVisibility());
        layout.measure(width, MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(View.GONE, words.getVisibility());
    }

    /**
     * The same extras the calculate button sends, as raw strings, with an empty CNY update time.
     */
    private static Intent detailIntent() {
        return new Intent().putExtra("price", "5000000").putExtra("loan", "70").putExtra("years", "25")
                .putExtra("interestrate", "2.5").putExtra("updateTimeCNY", "");
    }

    private static View row(ListView list, int position) {
        // ListView builds child views only for visible positions, so it is scrolled to the row and
        // given a 320 by 400 layout pass before the child is read; the child index counts from the
        // first visible position.
        list.setSelection(position);
        list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(ListView list, int position, int id) {
        return text(row(list, position), id);
    }

    private static void tap(ListView list, int position) {
        // The position doubles as the item id.
        list.performItemClick(row(list, position), position, position);
    }

    private static boolean ticked(ListView list, int position) {
        return ((CheckBox) row(list, position).findViewById(R.id.checkboxSelected)).isChecked();
    }

    @Test
    public void detailSummaryTicksAreTotalledSavedResetAndShared() {
        MortCalExDetail detail = Robolectric.buildActivity(MortCalExDetail.class, detailIntent()).setup().get();
        idle();
        ListView list = detail.findViewById(android.R.id.list);
        // 38 rows; row 4 is the 15,702 monthly payment and row 31 the starting total of 1,740,575.
        assertEquals(38, list.getAdapter().getCount());
        assertEquals("按揭條款計算及費用估算", rowText(list, 0, R.id.textHeader));
        assertEquals("$15,702", rowText(list, 4, R.id.textAmount));
        assertEquals("印花稅#", rowText(list, 25, R.id.textHeader));
        assertEquals("$230 - $450", rowText(list, 21, R.id.textAmount));
        assertEquals("$1,740,575", rowText(list, 31, R.id.textAmount));

        // Unticking row 2 and ticking row 28 drops the total to 390,575; rows 26 to 28 act as one
        // choice, so ticking one clears the others.
        tap(list, 2);
        tap(list, 28);
        assertFalse(ticked(list, 26));
        assertTrue(ticked(list, 28));
        assertEquals("$390,575", rowText(list, 31, R.id.textAmount));
        // Moving from row 28 to row 27 adds 450,000, the gap between the 750,000 shared for a
        // second residential property and 300,000, the DSD the rules test expects at 5,000,000.
        tap(list, 27);
        assertFalse(ticked(list, 28));
        assertEquals("$840,575", rowText(list, 31, R.id.textAmount));

        // A fresh activity with the same extras shows the saved ticks and total.
        detail = Robolectric.buildActivity(MortCalExDetail.class, detailIntent()).setup().get();
        idle();
        list = detail.findViewById(android.R.id.list);
        assertFalse(ticked(list, 2));
        assertTrue(ticked(list, 27));
        assertEquals("$840,575", rowText(list, 31, R.id.textAmount));

        // Sharing starts a chooser, and the text of the wrapped intent lists ticked rows only, so
        // the unticked down-payment line is absent.
        detail.findViewById(R.id.buttonShare).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("[按揭條款計算及費用估算]\n樓價 : $5,000,000\n"));
        assertTrue(body, body.contains("第二個住宅物業 : $750,000\n\n初期開支 : $840,575\n"));
        assertFalse(body, body.contains("首期"));

        // The menu key opens a two-item dialog; item 0 restores the default ticks and total.
        detail.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        assertEquals("$1,740,575", rowText(list, 31, R.id.textAmount));
        assertTrue(ticked(list, 2));
        assertFalse(ticked(list, 27));
    }

    private static String fetch(String url) throws Exception {
        // Makes a real HTTP request; any status other than 200 fails with the URL as the message,
        // and the body is read as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void detailTabLoadsSignedPageAndCurrencyTurnsToYuan() throws Exception {
        // An exchange rate and update time make the yuan option available.
        Intent intent = detailIntent().putExtra("exrateCNY", "0.92").putExtra("updateTimeCNY", "2026-12-15 10:00");
        ActivityController<MortCalExDetail> controller = Robolectric.buildActivity(MortCalExDetail.class, intent).setup();
        MortCalExDetail detail = controller.get();
        idle();
        WebView web = detail.findViewById(R.id.layoutDetailWebview);
        // The detail tab loads a page whose query carries the language, price, loan, years and
        // rate; the page shows the 3,500,000 loan.
        detail.findViewById(R.id.btnDetail).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutDetail).getVisibility());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://www.calc-host.example/agent/rss/mortgage2v_detail.php?lang=tc&agtcode=PNC&"));
        assertTrue(url, url.contains("&p=5000000&l=70&y=25&i=2.5&cid="));
        assertTrue(fetch(url).contains("$3,500,000"));

        detail.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Menu item 1 turns amounts into yuan: the rate and URL-encoded update time join the
        // query, and the page shows 3,500,000 × 0.92 = 3,220,000.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("&exrate=0.92&cur=CNY&curupdatetime=2026-12-15+10%3A00&cid="));
        assertTrue(fetch(url).contains("¥3,220,000"));
        // The summary converts too: 5,000,000 × 0.92 = 4,600,000, and the 1,740,575 total becomes
        // 1,601,329.
        detail.findViewById(R.id.btnSummary).performClick();
        ListView list = detail.findViewById(android.R.id.list);
        assertEquals("¥4,600,000", rowText(list, 1, R.id.textAmount));
        assertEquals("¥1,601,329", rowText(list, 31, R.id.textAmount));

        // back from a language change, the rebuilt detail tab loads the page again
        detail.findViewById(R.id.btnDetail).performClick();
        controller.pause();
        Language.setLocale(detail, Locale.ENGLISH);
        controller.resume();
        idle();
        detail.findViewById(R.id.btnDetail).performClick();
        // The web view is found again rather than reused from before, and its page now carries the
        // English language code.
        url = shadowOf((WebView) detail.findViewById(R.id.layoutDetailWebview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://www.calc-host.example/agent/rss/mortgage2v_detail.php?lang=en&"));
    }

    @Test
    public void moreShowsCnyRowOpensLtvrAndBackReturnsTheChoice() {
        // showcny arrives false; with a rate and update time given, row 0 shows the rate line and
        // its tick follows the flag.
        Intent intent = new Intent().putExtra("showcny", false).putExtra("exrateCNY", "0.92")
                .putExtra("updateTimeCNY", "2026-12-15 10:00");
        MortCalExMore more = Robolectric.buildActivity(MortCalExMore.class, intent).setup().get();
        idle();
        ListView list = more.findViewById(android.R.id.list);
        assertEquals("HK$ 1 = ¥ 0.92 (2026-12-15 10:00)", rowText(list, 0, R.id.textRemark));
        assertFalse(ticked(list, 0));
        tap(list, 0);
        assertTrue(ticked(list, 0));
        // Row 1 opens the loan-to-value page in WebViewer with the Chinese language code.
        tap(list, 1);
        Intent web = shadowOf(more).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), web.getComponent().getClassName());
        assertEquals("http://app.listing.example/agent/rss/ltvr.php?lang=tc", web.getStringExtra("link"));
        // Back returns RESULT_OK and hands the toggled showcny to the caller.
        more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MortCalExMore.RESULT_OK, shadowOf(more).getResultCode());
        assertTrue(shadowOf(more).getResultIntent().getBooleanExtra("showcny", false));

        // Without a rate, row 0 shows the no-connection message instead, while the tick still
        // follows showcny.
        more = Robolectric.buildActivity(MortCalExMore.class, new Intent().putExtra("showcny", true)).setup().get();
        idle();
        list = more.findViewById(android.R.id.list);
        assertEquals(more.getString(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT),
                rowText(list, 0, R.id.textRemark));
        assertTrue(ticked(list, 0));
    }
}
