/*
 * Checks the calculation rules behind the mortgage screens: the annuity factor and its inverse in
 * MortCalEx, the stamp duties and fees in MortCalExDetail, the two amount-to-words converters, and
 * the comma-grouping text watcher. Most cases sit just at and just past a band edge, so moving any
 * threshold by one dollar fails a check. The last test drives a real EditText under Robolectric,
 * typing the way a keyboard would.
 */
package hk.obvotix.pinnacle;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MortCalExRulesTest {

    @Test
    public void interestFactorAndYears() {
        MortCalEx cal = new MortCalEx();
        // A 2.5% annual rate as a monthly rate, about 0.00208; the factor is the present value of
        // one dollar paid each month, so loan / factor is the payment: 3,500,000 (70% of
        // 5,000,000) / 222.9 gives 15,702.
        double r = 0.025 / 12;
        double factor = cal.getInterestFactor(25, r);
        assertEquals(222.9, factor, 0.05);
        assertEquals(15702, 3500000 / factor, 1);
        // A 25.9-year term must give exactly the 25-year factor, so the test expects fractional
        // years to be dropped; 0.5 years then leaves no whole year and a zero factor.
        assertEquals(factor, cal.getInterestFactor(25.9, r), 0);
        assertEquals(0, cal.getInterestFactor(0.5, r), 0);
        // At a zero rate the factor is just the month count, 25 × 12 = 300, with no division by
        // the rate.
        assertEquals(300, cal.getInterestFactor(25, 0), 0);

        // getYears turns a factor back into whole years; at a zero rate it is months / 12 rounded
        // down, so 311 gives 25 and 312 gives 26.
        assertEquals(25, cal.getYears(3500000 / 15700.0, r));
        assertEquals(25, cal.getYears(311, 0));
        assertEquals(26, cal.getYears(312, 0));
        // A zero factor gives zero years rather than -1.
        assertEquals(0, cal.getYears(0, r));
        // 99 years (1188 months) is the longest term accepted; one month more gives -1.
        assertEquals(99, cal.getYears(1188, 0));
        assertEquals(-1, cal.getYears(1189, 0));
        // An infinite factor also gives -1.
        assertEquals(-1, cal.getYears(3500000 / 0.0, r));
        // A factor of 1 / r means the payment only covers the interest, so the loan never
        // amortizes and -1 is expected.
        assertEquals(-1, cal.getYears(3500000 / (3500000 * r), r));
    }

    @Test
    public void stampDutiesAtTheirBandEdges() {
        MortCalExDetail d = new MortCalExDetail();
        // Each pair is a price and its expected duty, taken at and one dollar past a band edge;
        // the duty rises by one dollar across the edge, so the bands must join without a jump,
        // e.g. 3,000,000 at 1.5% is 45,000 and 3,000,001 gives 45,001.
        double[][] duty = {{2000000, 100}, {2000001, 101}, {2351760, 35276}, {2351761, 35277}, {3000000, 45000},
                {3000001, 45001}, {3290320, 74032}, {3290321, 74033}, {4000000, 90000}, {4000001, 90001},
                {4428570, 132857}, {4428571, 132858}, {5000000, 150000}, {6000000, 180000}, {6000001, 180001},
                {6720000, 252000}, {6720001, 252001}, {20000000, 750000}, {20000001, 750001}, {21739120, 923912},
                {21739121, 923913}};
        // The price in the message names the failing case.
        for (double[] c : duty) assertEquals("AVD " + c[0], c[1], d.getStampDuty(c[0]), 0);
        double[][] dsd = {{2000000, 30000}, {2000001, 30001}, {2176470, 65294}, {2176471, 65295}, {3000000, 90000},
                {3290330, 148066}, {3290331, 148065}, {4000000, 180000}, {4428580, 265716}, {5000000, 300000},
                {6000000, 360000}, {6720000, 504000}, {20000000, 1500000}, {21739130, 1847826}, {21739131, 1847827}};
        for (double[] c : dsd) assertEquals("DSD " + c[0], c[1], d.getStampDutyDSD(c[0]), 0);
        // Flat-rate duties of 15%, 15%, 20%, 15% and 10% of the price; a price ending in one
        // dollar shows cents round up, e.g. 5,000,001 × 15% = 750,000.15 is expected as 750,001.
        assertEquals(750000, d.getStampDutyDSD_New(5000000), 0);
        assertEquals(750001, d.getStampDutyBSD(5000001), 0);
        assertEquals(1000000, d.getStampDutySSD6(5000000), 0);
        assertEquals(750000, d.getStampDutySSD12(5000000), 0);
        assertEquals(500001, d.getStampDutySSD36(5000001), 0);
    }

    @Test
    public void feesAtTheirBandEdges() {
        MortCalExDetail d = new MortCalExDetail();
        // Assignment fees: 250,000 costs 1.5%, and 5,010,000 costs 25 more than 5,000,000, so the
        // part above 5,000,000 is expected at 0.25%.
        assertEquals(3750, d.getAssignment(250000), 0);
        assertEquals(6250, d.getAssignment(500000), 0);
        assertEquals(8500, d.getAssignment(800000), 0);
        assertEquals(10000, d.getAssignment(1000000), 0);
        assertEquals(30000, d.getAssignment(5000000), 0);
        assertEquals(30025, d.getAssignment(5010000), 0);

        // Each tier's top price stays in that tier, and one dollar more moves to the next flat
        // fee.
        double[][] agreement = {{500000, 1250}, {500001, 1500}, {1000000, 1500}, {1000001, 1750}, {2000000, 1750},
                {2000001, 2000}, {5000000, 2000}, {5000001, 2500}, {10000000, 2500}, {10000001, 3000}};
        for (double[] c : agreement) assertEquals("S&P " + c[0], c[1], d.getSPAgreement(c[0]), 0);

        // Arguments are price, loan and years; 4,000,000 of 5,000,000 is 80% and costs 1.5% of the
        // loan, while a 70% loan costs nothing.
        assertEquals(60000, d.getMortgageInsurance(5000000, 4000000, 25), 1e-6);
        assertEquals(0, d.getMortgageInsurance(5000000, 3500000, 25), 0);
        // The premium rate rises with both loan-to-value and term: 75% for 24 years is 0.65%, 85%
        // for 14 years 1.55%, and 90% costs 2.5% at 15 years but 3.55% at 30.
        assertEquals(3750000 * 0.0065, d.getMortgageInsurance(5000000, 3750000, 24), 1e-6);
        assertEquals(4250000 * 0.0155, d.getMortgageInsurance(5000000, 4250000, 14), 1e-6);
        assertEquals(4500000 * 0.025, d.getMortgageInsurance(5000000, 4500000, 15), 1e-6);
        assertEquals(4500000 * 0.0355, d.getMortgageInsurance(5000000, 4500000, 30), 1e-6);
        // The detail screen's own factor must agree with the calculator's.
        assertEquals(222.9, d.getInterestFactor(25, 0.025 / 12), 0.05);
    }

    @Test
    public void amountsInChineseWords() {
        // A skipped place is read with a zero character, and true selects the simplified
        // characters.
        assertEquals("壹佰零伍圓整", NumberToChiWord.convert(105, false));
        assertEquals("壹佰圓整", NumberToChiWord.convert(100, false));
        assertEquals("壹佰零伍圆整", NumberToChiWord.convert(105, true));
        // Cents are dropped, so 10,005.9 reads as 10,005.
        assertEquals("壹萬零伍圓整", NumberToChiWord.convert(10005.9, false));
        assertEquals("壹佰萬零伍佰圓整", NumberToChiWord.convert(1000500, false));
        assertEquals("壹億圓整", NumberToChiWord.convert(100000000, false));
        assertEquals("壹亿贰仟万圆整", NumberToChiWord.convert(120000000, true));
        // 999,999,999,998 still converts, while zero and a 13-digit amount both give an empty
        // string.
        assertEquals("玖仟玖佰玖拾玖億玖仟玖佰玖拾玖萬玖仟玖佰玖拾捌圓整", NumberToChiWord.convert(999999999998d, false));
        assertEquals("", NumberToChiWord.convert(0, false));
        assertEquals("", NumberToChiWord.convert(9999999999999d, false));
    }

    @Test
    public void amountsInEnglishWords() {
        // Cents are read after "and", one dollar and one cent are singular, and 9 × 10^14 still
        // converts while zero and 10^15 give an empty string.
        assertEquals("One Million Two Hundred Thirty Four Thousand Five Hundred Sixty Seven Dollars and Eighty Nine Cents",
                NumberToEngWord.convert(1234567.89));
        assertEquals("One Million Dollars", NumberToEngWord.convert(1000000));
        assertEquals("One Dollar and One Cent", NumberToEngWord.convert(1.01));
        assertEquals("Twenty Dollars", NumberToEngWord.convert(20));
        assertEquals("One Hundred Five Thousand Eleven Dollars", NumberToEngWord.convert(105011));
        assertEquals("Nine Hundred Trillion Dollars", NumberToEngWord.convert(900000000000000d));
        assertEquals("", NumberToEngWord.convert(0));
        assertEquals("", NumberToEngWord.convert(1000000000000000d));
    }

    @Test
    public void numberTextWatcherGroupsDigitsWhereTheUserTypes() {
        // Each digit is inserted at the cursor, so every insert triggers the watcher again.
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new NumberTextWatcher(edit));
        for (char c : "5000000".toCharArray()) edit.getText().insert(edit.getSelectionEnd(), "" + c);
        assertEquals("5,000,000", edit.getText().toString());
        // The cursor stays after the last digit, past the two commas the watcher added.
        assertEquals(9, edit.getSelectionEnd());
        // Inserting at index 5, just before the second comma, makes 5,0001,000; regrouping gives
        // 50,001,000 and the cursor ends at 6, right after the typed 1.
        edit.setSelection(5);
        edit.getText().insert(5, "1");
        assertEquals("50,001,000", edit.getText().toString());
        assertEquals(6, edit.getSelectionEnd());
        // Deleting the leading 5 leaves 0,001,000, and the leading zeros are dropped.
        edit.getText().delete(0, 1);
        assertEquals("1,000", edit.getText().toString());
        // Text set as a whole is formatted too: leading zeros go and the decimal part is kept as
        // typed.
        edit.setText("0012345.60");
        assertEquals("12,345.60", edit.getText().toString());
        edit.setText("");
        assertEquals("", edit.getText().toString());
    }
}
