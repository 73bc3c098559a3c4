/*
 * Works out a mortgage summary and estimated purchase expenses from the price, loan percentage,
 * years and interest rate passed in the launching intent, and shows them as a sectioned checklist.
 * It can also show a server-rendered detail page in a WebView. onChangeLocale builds the views,
 * reads the extras and starts InitTask, which fills parallel record arrays off the UI thread
 * through initRecord and calMortgage, then installs ListAdapter. Those arrays, indexed by the
 * kRecord_ constants, are shared by the adapter, the running total and the text export. Ticked
 * expense codes and the HK$/CNY choice are kept in default SharedPreferences so they survive
 * restarts.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * A list activity that also listens to the segmented control, which switches between the summary
 * checklist and the web detail page.
 */
public class MortCalExDetail extends ABListActivity implements RadioGroup.OnCheckedChangeListener
{
    /**
     * Holds this activity so the WebView setup and reloadActivity can pass it to Utils calls.
     */
    private Activity activity;
    /**
     * The p-fields are raw strings taken from intent extras; calMortgage parses them with
     * Double.parseDouble, so they must be numeric, and reloadActivity concatenates them unencoded
     * into the detail request.
     */
    private String pPrice;
    private String pLoan;
    private String pYears;
    private String pInterestRate;
    /**
     * The HK$-to-CNY multiplier; it is parsed only when showCNY is true.
     */
    private String pExrateCNY;
    /**
     * Shown next to the rate and URL-encoded into the CNY detail request; when it is empty,
     * showMenu offers no CNY option.
     */
    private String pUpdateTimeCNY;

    /**
     * Selects the currency formatter and whether every amount is multiplied by pExrateCNY; it is
     * loaded from preferences before InitTask starts.
     */
    private boolean showCNY;

    /**
     * onKeyDown checks this task's status so the menu cannot act on arrays that are not yet built.
     */
    InitTask initTask;
    ListView lv;

    /**
     * Parallel arrays, each recordCount long and indexed by the kRecord_ constants. A dValue of -1
     * marks a row with no numeric amount; updateMortRecordAmount skips such rows, so their dAmount
     * text stays as it was given.
     */
    private String[] dCaption;
    private String[] dAmount;
    private double[] dValue;
    /**
     * A lower bound for rows shown as a range; a value of 0 or more makes the amount render as
     * "from - to", while -1 gives a single amount.
     */
    private double[] dValueFrom;
    /**
     * Marks rows that show a checkbox and count toward the total; ListAdapter.isEnabled also
     * returns it, so only these rows receive clicks.
     */
    private boolean[] dCanChecked;
    private boolean[] dChecked;
    /**
     * Stable string keys saved in preferences to remember ticked rows by name rather than by
     * index; rows that cannot be checked have "".
     */
    private String[] dCode;
    private String[] dRemark;
    /**
     * Receives the section constant passed for each row by updateRecordAtIndex.
     */
    int[] dSectionindex;
    SegmentedRadioGroup segmentType;
    private WebView myWebView;
    /**
     * Becomes true once the WebView has been given the detail URL, so switching tabs does not
     * reload it; toggleCurrency clears it so the next view of the detail page loads with the new
     * currency.
     */
    private boolean isLoadDetail;
    /**
     * Number of preference slots for ticked codes. At most 15 rows are checkable, so every code
     * fits, and a reset writes 12 of them.
     */
    final int savedMortCalExDetailAmountCheckedMaxIndex = 20;
    final String savedMortCalExDetailAmountCheckedPrefix = "savedMortCalExDetailAmountChecked";
    final String savedMortCalExDetailShowCNYKey = "savedMortCalExDetailShowCNY";

    /**
     * Set to 1 for the summary list and 2 for the detail page; reloadActivity reads it.
     */
    private int selectType;

    // Section definition
    final int kSection_Summary = 0;
    /**
     * Section numbers follow the order of the rows, which sectionInPosition relies on.
     */
    final int kSection_Stresstest = 1;
    final int kSection_Other = 2;
    final int kSection_Reg = 3;
    final int kSection_Stampduty = 4;
    final int kSection_Total = 5;
    final int kSection_SSD = 6;

    /**
     * Each count must equal the gap between consecutive header indexes (for example, Summary spans
     * rows 0-8, so 9). The counts total 38, which sizes every array.
     */
    final int rowCount_Summary = 9;
    final int rowCount_Stresstest = 3;
    final int rowCount_Other = 7;
    final int rowCount_Reg = 6;
    final int rowCount_Stampduty = 5;
    final int rowCount_Total = 2;
    final int rowCount_SSD = 6;

    // Data definition
    final int recordCount = rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD;

    /**
     * Row indexes run from 0 to 37, and each header index equals the sum of the row counts before
     * it.
     */
    final int kRecord_HeaderSummary = 0;
    final int kRecord_Price = 1;
    final int kRecord_Downpayment = 2;
    final int kRecord_Loanamount = 3;
    final int kRecord_Monthlypayment = 4;
    final int kRecord_Interestrate = 5;
    final int kRecord_Years = 6;
    final int kRecord_Totalpayment = 7;
    final int kRecord_Totalinterestpaid = 8;

    final int kRecord_HeaderStresstest = 9;
    final int kRecord_Stresstest_interestrate = 10;
    final int kRecord_Stresstest_income = 11;

    final int kRecord_HeaderOther = 12;
    final int kRecord_Spagreement = 13;
    final int kRecord_Assignment = 14;
    final int kRecord_Mortgagedeed = 15;
    final int kRecord_Agencycommission = 16;
    final int kRecord_Mortgageinsurance = 17;
    final int kRecord_Expensesremark = 18;

    final int kRecord_HeaderReg = 19;
    final int kRecord_Spreg = 20;
    final int kRecord_Grantdeed = 21;
    final int kRecord_Regmortgagedeed = 22;
    final int kRecord_Regfee = 23;
    final int kRecord_Landregister = 24;

    final int kRecord_HeaderStampduty = 25;
    final int kRecord_Stampduty = 26;
    /**
     * Stampdutydsd_New (27) comes before Stampdutydsd (28) in the list, even though it is declared
     * after it.
     */
    final int kRecord_Stampdutydsd = 28;
    final int kRecord_Stampdutydsd_New = 27;
    final int kRecord_Stampdutybsd = 29;

    final int kRecord_HeaderTotal = 30;
    final int kRecord_Total = 31;

    final int kRecord_HeaderSSD = 32;
    final int kRecord_Stampdutyssd6 = 33;
    final int kRecord_Stampdutyssd12 = 34;
    final int kRecord_Stampdutyssd36 = 35;
    final int kRecord_Stampdutyremark = 36;
    /**
     * The last row has only a remark, which updateMortRecordAmount fills with the rate line in CNY
     * mode.
     */
    final int kRecord_Exrate = 37;

    /**
     * roundToFormat produces a plain whole-number string that updateRecordAtIndex parses back into
     * dValue; DecimalFormat rounds half-even, so 1234.5 becomes "1234". amountToFormat adds "$"
     * and thousands separators for display.
     */
    DecimalFormat roundToFormat = new DecimalFormat("###0");
    DecimalFormat amountToFormat = new DecimalFormat("$#,##0");
    /**
     * The display formatter for CNY amounts, which has the same grouping as amountToFormat.
     */
    DecimalFormat	amountCNYToFormat = new DecimalFormat("¥#,##0");

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // No other setup happens here; the views, extras and background task are all set up in
        // onChangeLocale.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale()
    {
        // Rebuilds the whole screen: layout, intent extras, the segment listener, saved currency
        // choice, the background calculation and the WebView. Every findViewById must come after
        // setContentView, because it replaces the view tree.
        super.onChangeLocale();
        setContentView(R.layout.mortcalexdetail);

        setTitle(Language.MyLocalizedString(this, R.string.Mortgage_Detail));

        lv = (ListView)findViewById(android.R.id.list);

        // Without extras the p-fields stay null, and calMortgage's Double.parseDouble then throws
        // in the background task.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            pPrice = b.getString("price");
            pLoan = b.getString("loan");
            pYears = b.getString("years");
            pInterestRate = b.getString("interestrate");
            pExrateCNY = b.getString("exrateCNY");
            pUpdateTimeCNY = b.getString("updateTimeCNY");
        }

        segmentType = (SegmentedRadioGroup) findViewById(R.id.segmentType);
        segmentType.setOnCheckedChangeListener(this);

        activity = this;

        // Starts on the summary tab with the detail page not yet loaded, so the first switch to
        // the detail page triggers its load.
        selectType = 1;
        isLoadDetail = false;

        // Must be read before the task starts, because calMortgage formats amounts by this flag.
        showCNY = getShowCNY();

        // init task
        initTask = new InitTask();
        // Runs initRecord and calMortgage in the background; the list adapter is only attached in
        // onPostExecute, after the arrays exist.
        initTask.execute(this);

        // Detail
        float initialScale;

        myWebView = (WebView)this.findViewById(R.id.layoutDetailWebview);

        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.clearCache(true);

        // Scales the page as a percentage of a 320-pixel-wide design; a display 640 pixels wide
        // gives 200.
        initialScale = (Utils.getDisplayWidth(activity) / 320) * 100;
        myWebView.setInitialScale((int) initialScale);

        myWebView.setWebChromeClient(new WebChromeClient()
        {
            // Hides the loading layout and shows the detail layout only once the page reports full
            // progress.
            public void onProgressChanged(WebView view, int progress)
            {
                if (progress == 100)
                {
                    findViewById(R.id.layoutDetailLoading).setVisibility(View.GONE);
                    findViewById(R.id.layoutDetailMain).setVisibility(View.VISIBLE);
                }
            }
        });

        myWebView.setWebViewClient(new WebViewClient()
        {

            // Loads every followed link in this same WebView instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                //load the url
                view.loadUrl(url);

                return true;
            }
        });
    }

    /**
     * Persists the new choice, reformats every amount and the total, and redraws the visible rows.
     * If the detail page was already loaded, it clears the flag and calls reloadActivity, which
     * loads the page again only while the detail tab is selected; otherwise the next switch loads
     * it.
     */
    public void toggleCurrency(boolean isShowCNY)
    {
        showCNY = isShowCNY;
        saveShowCNY();

        updateMortRecordAmount();

        calTotalChecked();

        lv.invalidateViews();

        if (isLoadDetail == true)
        {
            isLoadDetail = false;
            reloadActivity();
        }
    }

    /**
     * Restores the default ticks and overwrites the saved slots, then recomputes and redraws the
     * total.
     */
    public void resetTotalChecked()
    {
        resetSavedAmountChecked();

        calTotalChecked();

        lv.invalidateViews();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * This setter and the next three behave the same way: they show defaultText when text is
     * empty. text must not be null, since length() is called on it.
     */
    public void setHeader(TextView textview, String text, String defaultText)
    {
        if (text.length() == 0)
        {
            textview.setText(defaultText);
        }
        else
        {
            textview.setText(text);
        }
    }

    public void setCaption(TextView textview, String text, String defaultText)
    {
        if (text.length() == 0)
        {
            textview.setText(defaultText);
        }
        else
        {
            textview.setText(text);
        }
    }

    public void setRemark(TextView textview, String text, String defaultText)
    {
        if (text.length() == 0)
        {
            textview.setText(defaultText);
        }
        else
        {
            textview.setText(text);
        }
    }

    public void setAmount(TextView textview, String text, String defaultText)
    {
        if (text.length() == 0)
        {
            textview.setText(defaultText);
        }
        else
        {
            textview.setText(text);
        }
    }

    /**
     * Shows the layout for selectType. On the detail tab it builds the request URL once per
     * isLoadDetail cycle, signs it with cid and loads it.
     */
    public void reloadActivity()
    {
        if (selectType == 1)
        {
            findViewById(R.id.layoutDetail).setVisibility(View.GONE);
            findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
        }
        else if (selectType == 2)
        {
            findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);

            if (isLoadDetail == false)
            {
                isLoadDetail = true;

                String strUrl;

                // The CNY request adds the rate, the currency and the encoded update time; the
                // other parameters are appended as they are.
                if (showCNY)
                {
                    String pUpdateTimeCNYURLEncode = "";
                    try {
                        // UTF-8 is a charset every Java platform must support, so the catch leaves
                        // the value "" only if the encoder itself fails.
                        pUpdateTimeCNYURLEncode = URLEncoder.encode(pUpdateTimeCNY, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    strUrl = "http://www.calc-host.example/agent/rss/mortgage2v_detail.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&p=" + pPrice + "&l=" + pLoan + "&y=" + pYears +  "&i=" + pInterestRate + "&exrate=" + pExrateCNY + "&cur=CNY&curupdatetime=" + pUpdateTimeCNYURLEncode;
                }
                else
                {
                    strUrl = "http://www.calc-host.example/agent/rss/mortgage2v_detail.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&p=" + pPrice + "&l=" + pLoan + "&y=" + pYears +  "&i=" + pInterestRate;
                }

                // cid is the MD5 of the complete query plus the KEY_MORTGAGE resource string, so
                // any parameter added to the URL must be appended before this line to be covered.
                strUrl = strUrl + "&cid=" + Utils.md5(strUrl + getResources().getString(R.string.KEY_MORTGAGE));

                myWebView.loadUrl(strUrl);
            }

            myWebView.clearFocus();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Only the segmented control's events switch the tab; an unknown checkedId leaves
        // selectType unchanged but still reloads.
        if (group == segmentType)
        {
            if (checkedId == R.id.btnSummary)
            {
                selectType = 1;
            }
            else if (checkedId == R.id.btnDetail)
            {
                selectType = 2;
            }
            reloadActivity();
        }
    }

    /**
     * Allocates fresh arrays of recordCount entries each. It must run before calMortgage, and
     * running it again drops all ticks and text.
     */
    public void initRecord()
    {
        dCaption = new String[recordCount];
        dAmount = new String[recordCount];
        dRemark = new String[recordCount];
        dSectionindex = new int[recordCount];
        dValueFrom = new double[recordCount];
        dValue = new double[recordCount];
        dCanChecked = new boolean[recordCount];
        dChecked = new boolean[recordCount];
        dCode = new String[recordCount];
    }


    /**
     * Derives every row from the four p-fields, stores them through updateRecordAtIndex, formats
     * their amounts, restores the saved ticks and computes the total.
     */
    public void calMortgage()
    {
        double price;
        double loanRate;
        double years;
        double interestRate;
        double downPrice;
        double loanPrice;
        double monthlyPayment;
        double totalPayment;

        price = Double.parseDouble(pPrice);
        loanRate = Double.parseDouble(pLoan);
        years = Double.parseDouble(pYears);
        interestRate = Double.parseDouble(pInterestRate);


        // For example, a price of 5,000,000 with a 60% loan gives a down payment of 2,000,000 and
        // a loan of 3,000,000.
        downPrice = price * (1 - (loanRate / 100));
        loanPrice = price - downPrice;

        // The payment is the loan divided by the annuity factor. For a 3,000,000 loan over 20
        // years at 2.5%, the monthly rate is 0.0020833, the factor is about 188.7 and the payment
        // is about 15,897.
        monthlyPayment = loanPrice / getInterestFactor(years, interestRate/100/12);

        // Years are truncated to whole years here, as in getInterestFactor, so 20.5 years counts
        // as 240 payments in both places.
        totalPayment = monthlyPayment * ((int)years * 12);

        //********************************************************************************
        // Section
        //********************************************************************************
        updateRecordAtIndex(kRecord_HeaderSummary, Language.MyLocalizedString(this, R.string.Calculation_of_Mortgage_Terms_and_Estimate_of_Expenses), "", "-1", -1, false, "", "", kSection_Summary);
        // The arguments are: caption, amount text, value as a string ("-1" for none), lower range
        // bound, checkable, remark, code and section. Rows with value -1 keep the amount text they
        // are given, such as the rate and term rows.
        updateRecordAtIndex(kRecord_Price, Language.MyLocalizedString(this, R.string.Property_Price), "", roundToFormat.format(price), -1, false, "", "", kSection_Summary);
        updateRecordAtIndex(kRecord_Downpayment, Language.MyLocalizedString(this, R.string.Down_Payment), "", roundToFormat.format(downPrice), -1, true, "", "DOWNPAYMENT", kSection_Summary);
        updateRecordAtIndex(kRecord_Loanamount, Language.MyLocalizedString(this, R.string.Loan_Amount) + " (" + pLoan + "%)", "", roundToFormat.format(loanPrice), -1, false, "", "", kSection_Summary);
        updateRecordAtIndex(kRecord_Monthlypayment, Language.MyLocalizedString(this, R.string.Monthly_Payment), "", roundToFormat.format(monthlyPayment), -1, false, "", "", kSection_Summary);
        // Its amount is text, not a number: the rate, a localized separator, the payment count
        // such as 240, and a term suffix.
        updateRecordAtIndex(kRecord_Interestrate, Language.MyLocalizedString(this, R.string.Interest_Rate), pInterestRate + Language.MyLocalizedString(this, R.string._PT_) + ((int)years * 12) + Language.MyLocalizedString(this, R.string._HYterm), "-1", -1, false, "", "",  kSection_Summary);
        updateRecordAtIndex(kRecord_Years, Language.MyLocalizedString(this, R.string.Term), pYears + " " + Language.MyLocalizedString(this, R.string.Years), "-1", -1, false, "", "", kSection_Summary);
        updateRecordAtIndex(kRecord_Totalpayment, Language.MyLocalizedString(this, R.string.Total_Repayment), "", roundToFormat.format(totalPayment), -1, false, "", "",  kSection_Summary);
        updateRecordAtIndex(kRecord_Totalinterestpaid, Language.MyLocalizedString(this, R.string.Total_Interest_Paid), "", roundToFormat.format(totalPayment - loanPrice), -1, false, "", "",  kSection_Summary);

        // Header: Stress Test
        double stressInterestRate, stressPayment, stressIncome;
        // Adds 3 percentage points to the rate and takes the income at which the stressed payment
        // is 55% of income; a stressed payment of 18,000 needs about 32,727.
        stressInterestRate = interestRate+3;
        stressPayment = loanPrice / getInterestFactor(years, stressInterestRate/100/12);
        stressIncome = stressPayment/0.55;
        updateRecordAtIndex(kRecord_HeaderStresstest, Language.MyLocalizedString(this, R.string.Stress_Test), "", "-1", -1, false, "", "", kSection_Stresstest);
        // stressInterestRate is a double, so 2.5 plus 3 appears as "5.5%".
        updateRecordAtIndex(kRecord_Stresstest_interestrate, Language.MyLocalizedString(this, R.string.Test_Interest_Rate) + " (" + pInterestRate + "%+3%)", stressInterestRate + "%", "-1", -1, false, "", "", kSection_Stresstest);
        updateRecordAtIndex(kRecord_Stresstest_income, Language.MyLocalizedString(this, R.string.Minimum_Income), "", roundToFormat.format(stressIncome), -1, false, Language.MyLocalizedString(this, R.string.Monthly_payment_can_not_exceed_income_55_PT), "", kSection_Stresstest);

        // Header: Other Expenses
        updateRecordAtIndex(kRecord_HeaderOther, Language.MyLocalizedString(this, R.string.Miscellaneous_Expenses), "", "-1", -1, false, "", "",  kSection_Other);
        // Checkable rows carry a code so their tick can be saved and restored by name.
        updateRecordAtIndex(kRecord_Spagreement, Language.MyLocalizedString(this, R.string.S_ANP_Agreement), "", roundToFormat.format(getSPAgreement(price)), -1, true, "", "SPAGREEMENT", kSection_Other);
        updateRecordAtIndex(kRecord_Assignment, Language.MyLocalizedString(this, R.string.Assignment_ST), "", roundToFormat.format(getAssignment(price)), -1, true, "", "ASSIGNMENT", kSection_Other);
        updateRecordAtIndex(kRecord_Mortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed_ST), "", roundToFormat.format(7375), -1, true, "", "MORTGAGEDEED", kSection_Other);
        // The agency commission is 1% of the price, such as 50,000 for 5,000,000.
        updateRecordAtIndex(kRecord_Agencycommission, Language.MyLocalizedString(this, R.string.Agency_Commission), "", roundToFormat.format(price*0.01), -1, true, "", "AGENCYCOMMISSION", kSection_Other);
        // Years are passed truncated to a whole number; see getMortgageInsurance for the bands.
        updateRecordAtIndex(kRecord_Mortgageinsurance, Language.MyLocalizedString(this, R.string.Mortgage_Insurance), "", roundToFormat.format(getMortgageInsurance(price, loanPrice, (int)years)), -1, true, Language.MyLocalizedString(this, R.string._LBone_HYtime_payment_RB), "MORTGAGEINSURANCE", kSection_Other);
        // A remark-only row: its empty caption hides the caption view, and the -1 value leaves no
        // amount.
        updateRecordAtIndex(kRecord_Expensesremark,"", "", "-1", -1, false, Language.MyLocalizedString(this, R.string._STThe_exact_charges_to_be_determined_by_the_solicitors_DT), "", kSection_Other);

        // Header: Registration Fee
        updateRecordAtIndex(kRecord_HeaderReg, Language.MyLocalizedString(this, R.string.Registration_Fee), "", "-1", -1, false, "", "",  kSection_Reg);
        updateRecordAtIndex(kRecord_Spreg, Language.MyLocalizedString(this, R.string.S_ANP_Reg), "", roundToFormat.format(210), -1, true, "", "SPREG", kSection_Reg);
        // Shown as the range "$230 - $450", but only the upper value of 450 is stored in dValue
        // and so counted in the total.
        updateRecordAtIndex(kRecord_Grantdeed, Language.MyLocalizedString(this, R.string.Title_Deed), "", roundToFormat.format(450), 230, true, "", "GRANTDEED", kSection_Reg);
        updateRecordAtIndex(kRecord_Regmortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed), "", roundToFormat.format(210), -1, true, "", "REGMORTGAGEDEED", kSection_Reg);
        updateRecordAtIndex(kRecord_Regfee, Language.MyLocalizedString(this, R.string.Reg_Fee), "", roundToFormat.format(300), -1, true, "", "REGFEE", kSection_Reg);
        updateRecordAtIndex(kRecord_Landregister, Language.MyLocalizedString(this, R.string.Land_Register), "", roundToFormat.format(30), -1, true, "", "LANDREGISTER", kSection_Reg);

        // Header: Stamp Duty
        updateRecordAtIndex(kRecord_HeaderStampduty, Language.MyLocalizedString(this, R.string.Stamp_Duty_NO), "", "-1", -1, false, "", "",  kSection_Stampduty);
        // Of these four stamp-duty rows, the first three are made mutually exclusive by the item
        // click listener in InitTask.
        updateRecordAtIndex(kRecord_Stampduty, Language.MyLocalizedString(this, R.string.First_Property), "", roundToFormat.format(getStampDuty(price)), -1, true, "", "STAMPDUTY", kSection_Stampduty);
        updateRecordAtIndex(kRecord_Stampdutydsd, Language.MyLocalizedString(this, R.string.Non_Res_Property), "", roundToFormat.format(getStampDutyDSD(price)), -1, true, "", "STAMPDUTYDSD", kSection_Stampduty);
        updateRecordAtIndex(kRecord_Stampdutydsd_New, Language.MyLocalizedString(this, R.string.Second_Res_Property), "", roundToFormat.format(getStampDutyDSD_New(price)), -1, true, "", "STAMPDUTYDSD_NEW", kSection_Stampduty);
        updateRecordAtIndex(kRecord_Stampdutybsd, Language.MyLocalizedString(this, R.string.Buyer_SQs_Stamp_Duty_LBBSD_RB), "", roundToFormat.format(getStampDutyBSD(price)), -1, true, Language.MyLocalizedString(this, R.string._Not_HK_People), "STAMPDUTYBSD", kSection_Stampduty);

        // Initial Expenses
        updateRecordAtIndex(kRecord_HeaderTotal, "", "", "-1", -1, false, "", "", kSection_Total);
        // The value is -1, so updateMortRecordAmount leaves this row alone; calTotalChecked writes
        // its amount text.
        updateRecordAtIndex(kRecord_Total, Language.MyLocalizedString(this, R.string.Initial_Expenses), "", "-1", -1, false, "", "", kSection_Total);

        // Header: Special Stamp Duty
        updateRecordAtIndex(kRecord_HeaderSSD, Language.MyLocalizedString(this, R.string.Special_Stamp_Duty_LBSSD_RD_NO), "", "-1", -1, false, "", "",  kSection_SSD);
        // The special stamp duty rows are not checkable, so they never enter the total.
        updateRecordAtIndex(kRecord_Stampdutyssd6, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_6_months_or_less), "", roundToFormat.format(getStampDutySSD6(price)), -1, false, "", "", kSection_SSD);
        updateRecordAtIndex(kRecord_Stampdutyssd12, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_6_months_but_for_12_months_or_less), "", roundToFormat.format(getStampDutySSD12(price)), -1, false, "", "",  kSection_SSD);
        updateRecordAtIndex(kRecord_Stampdutyssd36, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_12_months_but_for_24_months_or_less), "", roundToFormat.format(getStampDutySSD36(price)), -1, false, "", "", kSection_SSD);
        updateRecordAtIndex(kRecord_Stampdutyremark, "", "", "-1", -1, false, Language.MyLocalizedString(this, R.string._NOThe_exact_stamp_duty_to_be_determined_by_the_government_DT), "", kSection_SSD);
        // Its remark is filled in, or cleared, by updateMortRecordAmount according to the
        // currency.
        updateRecordAtIndex(kRecord_Exrate, "", "", "-1", -1, false, "", "", kSection_SSD);

        //********************************************************************************
        updateMortRecordAmount();

        //********************************************************************************
        // dChecked
        //********************************************************************************
        boolean isDone = checkSavedAmountCheckedDone();
        // On the first run there is no done flag, so the defaults are ticked and saved; afterwards
        // the saved codes are reapplied to the fresh, all-false dChecked.
        if (isDone == false)
        {
            resetSavedAmountChecked();
        }
        else
        {
            addSavedAmountChecked();
        }

        // The total is computed here, before the adapter exists, so the first drawing of the list
        // already shows it.
        calTotalChecked();
    }


    /**
     * Sums dValue over ticked rows into the total row's text. Only checkable rows are ever ticked,
     * so the -1 values are never added.
     */
    public void calTotalChecked()
    {
        double totalprice;

        totalprice = 0;
        if (showCNY == true)
        {
            // In CNY mode each ticked value is converted and rounded to a whole number before
            // being added, so the total matches the rounded lines shown: with a rate of 0.9,
            // values 100 and 210 add as 90 + 189 = 279.
            double	exrateCNY= Double.parseDouble(pExrateCNY);

            for (int rowIndex=0; rowIndex<recordCount; rowIndex++)
            {
                if (dChecked[rowIndex] == true)
                {
                    totalprice += Double.parseDouble(roundToFormat.format(dValue[rowIndex] * exrateCNY));
                }
            }

            dAmount[kRecord_Total] = amountCNYToFormat.format(totalprice);
        }
        else
        {
            for (int rowIndex=0; rowIndex<recordCount; rowIndex++)
            {
                if (dChecked[rowIndex] == true)
                {
                    totalprice += dValue[rowIndex];
                }
            }

            dAmount[kRecord_Total] = amountToFormat.format(totalprice);
        }

        // Redraws only the total row, and only if it is on screen.
        updateItemAtPosition(kRecord_Total);
    }

    /**
     * Rebinds one visible row in place by passing its existing child view to getView; rows off
     * screen are bound normally when they scroll in.
     */
    public void updateItemAtPosition(int position) {

        int firstListItemPosition = lv.getFirstVisiblePosition();

        // getChildAt returns null for rows that are not currently visible
        View view = lv.getChildAt(position - firstListItemPosition);

        if (view != null)
            lv.getAdapter().getView(position, view, lv);

    }

    /**
     * Rebuilds dAmount from dValue and dValueFrom in the current currency, and sets the rate
     * remark. It must run after the values are stored and again whenever showCNY changes.
     */
    public void updateMortRecordAmount()
    {
        if (showCNY == true)
        {
            double exrateCNY= Double.parseDouble(pExrateCNY);

            for (int rowIndex=0; rowIndex<recordCount; rowIndex++)
            {
                if (dValue[rowIndex] < 0)
                {
                    continue;
                }

                if (dValueFrom[rowIndex] >= 0)
                {
                    // A range row in CNY converts both ends, so 230-450 at a rate of 0.9 shows
                    // "¥207 - ¥405".
                    dAmount[rowIndex] = amountCNYToFormat.format(dValueFrom[rowIndex] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[rowIndex] * exrateCNY);
                }
                else
                {
                    dAmount[rowIndex] = amountCNYToFormat.format(dValue[rowIndex] * exrateCNY);
                }
            }

            // Fills the last row's remark with the rate and its update time.
            dRemark[kRecord_Exrate] = "HK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + " ¥ " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
        }
        else
        {
            for (int rowIndex=0; rowIndex<recordCount; rowIndex++)
            {
                if (dValue[rowIndex] < 0)
                {
                    continue;
                }

                if (dValueFrom[rowIndex] >= 0)
                {
                    dAmount[rowIndex] = amountToFormat.format(dValueFrom[rowIndex]) + " - " + amountToFormat.format(dValue[rowIndex]);
                }
                else
                {
                    dAmount[rowIndex] = amountToFormat.format(dValue[rowIndex]);
                }
            }

            // Cleared in HK$ mode, which hides the remark view for that row.
            dRemark[kRecord_Exrate] = "";
        }
    }

    /**
     * Stores one row in all the parallel arrays at once. price must be a numeric string, and "-1"
     * marks a row without an amount.
     */
    public void updateRecordAtIndex(int rowIndex, String caption, String amount, String price, double pricefrom, boolean canchecked, String remark, String code, int sectionIndex)
    {
        dCaption[rowIndex] = caption;
        dAmount[rowIndex] = amount;
        dValue[rowIndex] = Double.parseDouble(price);
        dValueFrom[rowIndex] = pricefrom;
        dCanChecked[rowIndex] = canchecked;
        dRemark[rowIndex] = remark;
        dCode[rowIndex] = code;
        dSectionindex[rowIndex] = sectionIndex;
    }

    /**
     * A tiered duty on the price x: between each flat-rate band sits a stretch charged at a
     * marginal 10%. For example, 2,200,000 falls in the second band and gives 100 + 200,000 × 10%
     * = 20,100. The result is rounded up to a whole dollar.
     */
    public double getStampDuty(double x)
    {
        double result;
        result = 0;

        if (x <= 2000000)
        {
            // 100
            result = 100;
        }

        if (x > 2000000 && x <= 2351760)
        {
            // 100 + (x – 2M) × 10%
            result = 100 + (x - 2000000) * 0.1;
        }

        if (x > 2351760 && x <= 3000000)
        {
            // x × 1.5%
            result = x * 0.015;
        }

        if (x > 3000000 && x <= 3290320)
        {
            // 45,000 + (x – 3M) × 10%
            result = 45000 + (x - 3000000) * 0.1;
        }

        if (x > 3290320 && x <= 4000000)
        {
            // x × 2.25%
            result = x * 0.0225;
        }

        if (x > 4000000 && x <= 4428570)
        {
            // 90,000 + (x – 4M) × 10%
            result = 90000 + (x - 4000000) * 0.1;
        }

        if (x > 4428570 && x <= 6000000)
        {
            // x × 3%
            result = x * 0.03;
        }

        if (x > 6000000 && x <= 6720000)
        {
            // 180,000 + (x – 6M) × 10%
            result = 180000 + (x - 6000000) * 0.1;
        }

        if (x > 6720000 && x <= 20000000)
        {
            // x × 3.75%
            result = x * 0.0375;
        }

        if (x > 20000000 && x <= 21739120)
        {
            // 750,000 + (x – 20M) × 10%
            result = 750000 + (x - 20000000) * 0.1;
        }

        if (x > 21739120)
        {
            // x × 4.25%
            result = x * 0.0425;
        }

        result = Math.ceil(result);
        return (result);
    }

    /**
     * Same structure as getStampDuty, with every band rate doubled and a 20% marginal stretch;
     * 2,100,000 gives 30,000 + 100,000 × 20% = 50,000.
     */
    public double getStampDutyDSD(double x)
    {
        double result;
        result = 0;

        if (x <= 2000000)
        {
            // x × 1.5%
            result = (x * 1.5) / 100;
        }

        if (x > 2000000 && x <= 2176470)
        {
            // 30,000 + (x – 2M) × 20%
            result = 30000 + (x - 2000000) * 20 / 100;
        }

        if (x > 2176470 && x <= 3000000)
        {
            // x × 3%
            result = x * 3 / 100;
        }

        if (x > 3000000 && x <= 3290330)
        {
            // 90,000 + (x – 3M) × 20%
            result = 90000 + (x - 3000000) * 20 / 100;
        }

        if (x > 3290330 && x <= 4000000)
        {
            // x × 4.5%
            result = x * 4.5 / 100;
        }

        if (x > 4000000 && x <= 4428580)
        {
            // 180,000 + (x – 4M) × 20%
            result = 180000 + (x - 4000000) * 20 / 100;
        }

        if (x > 4428580 && x <= 6000000)
        {
            // x × 6%
            result = x * 6 / 100;
        }

        if (x > 6000000 && x <= 6720000)
        {
            // 360,000 + (x – 6M) × 20%
            result = 360000 + (x - 6000000) * 20 / 100;
        }

        if (x > 6720000 && x <= 20000000)
        {
            // x × 7.5%
            result = x * 7.5 / 100;
        }

        if (x > 20000000 && x <= 21739130)
        {
            // 1,500,000 + (x – 20M) × 20%
            result = 1500000 + (x - 20000000) * 20 / 100;
        }

        if (x > 21739130)
        {
            // x × 8.5%
            result = x * 8.5 / 100;
        }

        result = Math.ceil(result);
        return (result);
    }

    /**
     * A flat 15% of the price, rounded up; 5,000,000 gives 750,000.
     */
    public double getStampDutyDSD_New(double x)
    {
        double result;
        result = 0;

        result = (x * 15) / 100;

        result = Math.ceil(result);
        return (result);
    }

    public double getStampDutyBSD(double x)
    {
        return Math.ceil((x * 15) / 100);
    }

    /**
     * The three held-period rows use 20%, 15% and 10% of the price, each rounded up; 5,000,000
     * gives 1,000,000, 750,000 and 500,000.
     */
    public double getStampDutySSD6(double x)
    {
        return Math.ceil((x * 20) / 100);
    }

    public double getStampDutySSD12(double x)
    {
        return Math.ceil((x * 15) / 100);
    }

    public double getStampDutySSD36(double x)
    {
        return Math.ceil((x * 10) / 100);
    }


    /**
     * Reads whether default ticks have ever been written; it is false on the first run.
     */
    public boolean checkSavedAmountCheckedDone()
    {
        boolean result;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        result = sharedPreferences.getBoolean("savedMortCalExDetailAmountCheckedDone", false);

        return result;
    }

    /**
     * Maps each saved code back to its row through dCode. Empty slots and codes no longer present
     * are ignored, and it only ever sets ticks to true, so it expects a freshly allocated
     * dChecked.
     */
    public void addSavedAmountChecked()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String itemCode;
        int recordIndex;

        for (int index=0; index<savedMortCalExDetailAmountCheckedMaxIndex; index++)
        {
            itemCode = sharedPreferences.getString(savedMortCalExDetailAmountCheckedPrefix + index, "");
            if (itemCode.length() > 0)
            {
                recordIndex = Arrays.asList(dCode).indexOf(itemCode);
                if (recordIndex >= 0)
                {
                    dChecked[recordIndex] = true;
                }
            }
        }
    }

    /**
     * Empties all 20 slots and ticks every checkable row except the three excluded stamp-duty
     * rows, which it unticks. It writes their codes into consecutive slots from 0, sets the done
     * flag and saves everything in one apply.
     */
    public void resetSavedAmountChecked()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sEdit = sharedPreferences.edit();

        sEdit.putBoolean("savedMortCalExDetailAmountCheckedDone", true);

        for (int index=0; index<savedMortCalExDetailAmountCheckedMaxIndex; index++)
        {
            sEdit.putString(savedMortCalExDetailAmountCheckedPrefix + index, "");
        }

        int resetIndex;

        resetIndex = 0;
        for (int recordIndex=0; recordIndex<recordCount; recordIndex++)
        {
            if (recordIndex == kRecord_Stampdutybsd || recordIndex == kRecord_Stampdutydsd || recordIndex == kRecord_Stampdutydsd_New)
            {
                dChecked[recordIndex] = false;
                continue;
            }

            if (dCanChecked[recordIndex] == false)
            {
                continue;
            }

            dChecked[recordIndex] = true;
            sEdit.putString(savedMortCalExDetailAmountCheckedPrefix + resetIndex, dCode[recordIndex]);
            resetIndex++;
        }

        sEdit.apply();
    }

    /**
     * Makes the saved slots match dChecked for one row. A newly ticked code goes into the first
     * empty slot, and an unticked code has its slot emptied. Both searches read the stored
     * preferences, which an earlier apply has already updated in memory.
     */
    public void updateSavedAmountChecked(int position)
    {
        String itemCode;

        itemCode = dCode[position];

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sEdit = sharedPreferences.edit();

        // already saved?
        int foundIndex;

        foundIndex = -1;
        for (int index=0; index<savedMortCalExDetailAmountCheckedMaxIndex; index++)
        {
            String indexItemCode;
            indexItemCode = sharedPreferences.getString(savedMortCalExDetailAmountCheckedPrefix + index, "");
            if (indexItemCode.equals(itemCode))
            {
                foundIndex = index;
                break;
            }
        }

        // If a ticked code is already saved, or an unticked one is absent, nothing is written.
        if (dChecked[position] == true)
        {
            // not saved yet
            if (foundIndex == -1)
            {
                int foundEmptyIndex;

                foundEmptyIndex = -1;
                for (int index=0; index<savedMortCalExDetailAmountCheckedMaxIndex; index++)
                {
                    String indexItemCode;
                    indexItemCode = sharedPreferences.getString(savedMortCalExDetailAmountCheckedPrefix + index, "");
                    if (indexItemCode.length() == 0)
                    {
                        foundEmptyIndex = index;
                        break;
                    }
                }

                sEdit.putString(savedMortCalExDetailAmountCheckedPrefix + foundEmptyIndex, itemCode);
                sEdit.apply();
            }
        }
        else
        {
            // saved
            if (foundIndex != -1)
            {
                sEdit.putString(savedMortCalExDetailAmountCheckedPrefix + foundIndex, "");
                // commit writes synchronously, whereas the other writes here use the asynchronous
                // apply.
                sEdit.commit();
            }
        }
    }

    /**
     * Saved as soon as the currency changes, so the next launch reads the same choice through
     * getShowCNY.
     */
    public void saveShowCNY()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sEdit = sharedPreferences.edit();

        sEdit.putBoolean(savedMortCalExDetailShowCNYKey, showCNY);

        sEdit.apply();
    }

    public boolean getShowCNY()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so a first run shows HK$.
        return (sharedPreferences.getBoolean(savedMortCalExDetailShowCNYKey, false));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU: // Menu button
                // The menu key is always consumed, but the menu opens only after InitTask has
                // finished, because every option works on the record arrays.
                if (initTask.getStatus() == AsyncTask.Status.FINISHED)
                    showMenu();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showMenu()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.MyLocalizedString(this, R.string.Please_select_item));
        // Three menu variants: with CNY showing, the option switches back to HK$; with no CNY
        // update time, no currency option is offered; otherwise the option switches to CNY. The
        // click index meaning differs in each variant.
        if (showCNY)
        {
            builder.setItems(new String[] { Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_HK_DS), Language.MyLocalizedString(this, R.string.Cancel) }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selectedIndex) {
                    switch (selectedIndex) {
                        case 0:
                            resetTotalChecked();
                            break;
                        case 1:
                            toggleCurrency(false);
                            break;
                        case 2:
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        else if (pUpdateTimeCNY.length() == 0)
        {
            // This variant has only two items, so index 1 here is Cancel.
            builder.setItems(new String[] { Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Cancel) }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selectedIndex) {
                    switch (selectedIndex) {
                        case 0:
                            resetTotalChecked();
                            break;
                        case 1:
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        else
        {
            builder.setItems(new String[] { Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_China_Yuan), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selectedIndex){
                    switch (selectedIndex) {
                        case 0:
                            resetTotalChecked();
                            break;
                        case 1:
                            toggleCurrency(true);
                            break;
                        case 2:
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Builds plain text from rows up to and including the total, leaving out the special stamp
     * duty section. It skips rows with empty captions, such as remark rows and the total header,
     * and unticked checkable rows. Headers appear in brackets with a blank line before every
     * header except the first.
     */
    public String exportToText()
    {
        String msg;
        int sectionIndex;
        int itemcount;

        msg = "";
        itemcount = 0;

        for (int rowIndex=0; rowIndex<recordCount; rowIndex++)
        {
            if (rowIndex > kRecord_Total)
            {
                continue;
            }

            if (dCaption[rowIndex].length() == 0)
            {
                continue;
            }

            // A row is kept if it is ticked or has no checkbox, so headers and summary lines
            // always appear.
            if (!(dChecked[rowIndex] == true || dCanChecked[rowIndex] == false))
            {
                continue;
            }

            sectionIndex = sectionInPosition(rowIndex);

            if (isSectionHeader(sectionIndex, rowIndex))
            {
                if (itemcount != 0)
                {
                    msg += "\n";
                }
                msg += "[" + dCaption[rowIndex] + "]" + "\n";
            }
            else
            {
                if (rowIndex == kRecord_Total)
                {
                    // Adds a blank line before the total, because its header has an empty caption
                    // and is skipped.
                    msg += "\n";
                }
                msg += dCaption[rowIndex] + " : " + dAmount[rowIndex] + "\n";
            }

            itemcount++;
        }

        if (showCNY)
        {
            // The CNY rate line is only added when amounts are in CNY, so the reader can see what
            // the ¥ figures mean.
            msg += "\n" + "HK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + "  ¥ " + pExrateCNY + " (" + pUpdateTimeCNY + ")" + "\n";
        }

        msg += "\n(" + Language.MyLocalizedString(this, R.string.Mortgage_Calculator) + ")";

        return (msg);
    }

    /**
     * Shares the exported text through the system chooser as plain text with a localized subject.
     */
    public void shareOnClick(View view)
    {
        String msgBody;

        msgBody = exportToText();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Language.MyLocalizedString(this, R.string.Mortgage_Calculator__HY_Summary));
        shareIntent.putExtra(Intent.EXTRA_TEXT , msgBody);
        startActivity(Intent.createChooser(shareIntent, Language.MyLocalizedString(this, R.string.Share_via)));
    }

    /**
     * A piecewise-linear charge, applied per 10,000 above each band start. For example, 800,000
     * gives (300,000 / 10,000) × 75 + 6,250 = 8,500. The bands meet at their edges: 500,000 gives
     * 6,250 from either formula. The result is not rounded here.
     */
    public double getAssignment(double houseprice)
    {
        double result;

        result = 0.0;

        if (houseprice <= 500000)
        {
            result = (houseprice - 250000) / 10000 * 100 + 3750;
        }
        else if (houseprice > 500000 && houseprice <= 1000000)
        {
            result = (houseprice - 500000) / 10000 * 75 + 6250;
        }
        else if (houseprice > 1000000 && houseprice <= 5000000)
        {
            result = (houseprice - 1000000) / 10000 * 50 + 10000;
        }
        else if (houseprice > 5000000)
        {
            result = (houseprice - 5000000) / 10000 * 25 + 30000;
        }

        return (result);
    }

    /**
     * Returns the present value of 1 paid monthly: x is the term in years and y the monthly rate,
     * and dividing a loan by it gives the payment. With y = 0 every term is 1, so the factor
     * equals the month count. A term under one year gives 0 months and a factor of 0.
     */
    public double getInterestFactor(double x, double y)
    {
        double result;
        double n;
        double power;

        result = 0.0;

        n = 1 + y;
        power = n;

        // sum of 1 / n^k for k = 1 .. months
        for (int k=0; k<(int)x*12; k++)
        {
            // power starts at 1 + y, so the first payment is already discounted one month.
            result += 1 / power;
            power *= n;
        }

        return (result);
    }

    /**
     * Applies only when the loan exceeds 70% of the price. The premium rate is taken from a grid
     * of term band (under 15, 15-19, 20-24, 25-29, 30 and over) and loan-to-value band (to 75%,
     * 80%, 85%, above). For example, 7,200,000 on 8,000,000 (90%) over 20 years gives 2.98%, or
     * 214,560.
     */
    public double getMortgageInsurance(double price, double loanPrice, int years)
    {
        double ltv;

        ltv = loanPrice / price;

        if (ltv > 0.7)
        {
            // A loan below 1 is treated as 0, so it costs no premium.
            if (loanPrice < 1) {
                loanPrice = 0;
            }

            if (years < 15)
            {
                if (ltv > 0.7 && ltv <= 0.75) {
                    return (loanPrice * 0.0055);
                }
                else if (ltv > 0.75 && ltv <= 0.8) {
                    return (loanPrice * 0.01);
                }
                else if (ltv > 0.8 && ltv <= 0.85) {
                    return (loanPrice * 0.0155);
                }
                else if (ltv > 0.85) {
                    return (loanPrice * 0.0215);
                }
            }
            else if (years >= 15 && years < 20)
            {
                if (ltv > 0.7 && ltv <= 0.75) {
                    return (loanPrice * 0.006);
                }
                else if (ltv > 0.75 && ltv <= 0.8) {
                    return (loanPrice * 0.0115);
                }
                else if (ltv > 0.8 && ltv <= 0.85) {
                    return (loanPrice * 0.018);
                }
                else if (ltv > 0.85) {
                    return (loanPrice * 0.025);
                }
            }
            else if (years >= 20 && years < 25)
            {
                if (ltv > 0.7 && ltv <= 0.75) {
                    return (loanPrice * 0.0065);
                }
                else if (ltv > 0.75 && ltv <= 0.8) {
                    return (loanPrice * 0.014);
                }
                else if (ltv > 0.8 && ltv <= 0.85) {
                    return (loanPrice * 0.0215);
                }
                else if (ltv > 0.85) {
                    return (loanPrice * 0.0298);
                }
            }
            else if (years >= 25 && years < 30)
            {
                if (ltv > 0.7 && ltv <= 0.75) {
                    return (loanPrice * 0.007);
                }
                else if (ltv > 0.75 && ltv <= 0.8) {
                    return (loanPrice * 0.015);
                }
                else if (ltv > 0.8 && ltv <= 0.85) {
                    return (loanPrice * 0.023);
                }
                else if (ltv > 0.85) {
                    return (loanPrice * 0.0335);
                }
            }
            else if (years >= 30)
            {
                if (ltv > 0.7 && ltv <= 0.75) {
                    return (loanPrice * 0.0075);
                }
                else if (ltv > 0.75 && ltv <= 0.8) {
                    return (loanPrice * 0.0165);
                }
                else if (ltv > 0.8 && ltv <= 0.85) {
                    return (loanPrice * 0.024);
                }
                else if (ltv > 0.85) {
                    return (loanPrice * 0.0355);
                }
            }
        }
        // Reached when the loan-to-value is 70% or less, and also when no band matches.
        return 0;
    }


    /**
     * Each band has a flat charge; for example, 3,000,000 falls in the 2-5 million band and gives
     * 2,000.
     */
    public double getSPAgreement(double houseprice)
    {
        double result;

        result = 0;

        //成交額           需繳印花稅
        //〈= 50萬         $1250
        //50萬--100萬      $1500
        //100萬--200萬     $1750
        //200萬--500萬     $2000
        //500萬--1000萬    $2500
        //1000萬--         $3000

        if (houseprice <= 500000) {
            result = 1250;
        } else if (houseprice > 500000 && houseprice <= 1000000) {
            result = 1500;
        } else if (houseprice > 1000000 && houseprice <= 2000000) {
            result = 1750;
        } else if (houseprice > 2000000 && houseprice <= 5000000) {
            result = 2000;
        } else if (houseprice > 5000000 && houseprice <= 10000000) {
            result = 2500;
        } else if (houseprice > 10000000) {
            result = 3000;
        }

        return result;
    }

    /**
     * True only when position is that section's header index; an unknown section gives false.
     */
    public boolean isSectionHeader(int section, int position)
    {
        boolean result = false;

        if (section == kSection_Summary)
        {
            if (position == kRecord_HeaderSummary)          return true;
        }
        else if (section == kSection_Stresstest)
        {
            if (position == kRecord_HeaderStresstest)       return true;
        }
        else if (section == kSection_Other)
        {
            if (position == kRecord_HeaderOther)            return true;
        }
        else if (section == kSection_Reg)
        {
            if (position == kRecord_HeaderReg)              return true;
        }
        else if (section == kSection_Stampduty)
        {
            if (position == kRecord_HeaderStampduty)        return true;
        }
        else if (section == kSection_Total)
        {
            if (position == kRecord_HeaderTotal)            return true;
        }
        else if (section == kSection_SSD)
        {
            if (position == kRecord_HeaderSSD)              return true;
        }
        else
        {
            return false;
        }

        return result;
    }

    /**
     * Returns the row count for a section constant, or 0 for an unknown one.
     */
    public int numberOfRowInSection(int section)
    {
        int result = 0;

        switch (section)
        {
            case kSection_Summary:
                result = rowCount_Summary;
                break;
            case kSection_Stresstest:
                result = rowCount_Stresstest;
                break;
            case kSection_Other:
                result = rowCount_Other;
                break;
            case kSection_Reg:
                result = rowCount_Reg;
                break;
            case kSection_Stampduty:
                result = rowCount_Stampduty;
                break;
            case kSection_Total:
                result = rowCount_Total;
                break;
            case kSection_SSD:
                result = rowCount_SSD;
                break;
        }

        return (result);
    }

    /**
     * Finds a row's section by comparing it with the next section's header index; 10, for example,
     * is below 12 and so in the stress test section. Positions at or past recordCount give -1.
     */
    public int sectionInPosition(int position)
    {
        int result = 0;

        if (position < kRecord_HeaderStresstest) {
            result = kSection_Summary;
        } else if (position < kRecord_HeaderOther) {
            result = kSection_Stresstest;
        } else if (position < kRecord_HeaderReg) {
            result = kSection_Other;
        } else if (position < kRecord_HeaderStampduty) {
            result = kSection_Reg;
        } else if (position < kRecord_HeaderTotal) {
            result = kSection_Stampduty;
        } else if (position < kRecord_HeaderSSD) {
            result = kSection_Total;
        } else if (position < recordCount) {
            result = kSection_SSD;
        } else {
            return (-1);
        }

        return result;
    }



    protected class InitTask extends AsyncTask<Context, Integer, String>
    {
        /**
         * Fills the arrays off the UI thread through initRecord and then calMortgage; the returned
         * string is not used afterwards.
         */
        @Override
        protected String doInBackground(Context... contexts)
        {
            // init record
            initRecord();

            // cal
            calMortgage();

            return "COMPLETE";
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);

        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread once the arrays are filled, and only then attaches the adapter
            // and the click handling.
            super.onPostExecute(result);

            // set adapter
            lv.setAdapter(new ListAdapter());

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                    // Ignores positions beyond the record arrays.
                    if (position >= recordCount) {
                        return;
                    }

                    // Flips the checkbox held by the tapped row's view holder, copies that state
                    // into dChecked and updates the saved slots.
                    if (dCanChecked[position] == true) {
                        ViewHolder holder = (ViewHolder) itemView.getTag();

                        boolean isChecked = true;
                        isChecked = !holder.checkboxSelected.isChecked();
                        holder.checkboxSelected.setChecked(isChecked);

                        dChecked[position] = isChecked;

                        updateSavedAmountChecked(position);

                        // The three stamp-duty rows are mutually exclusive. Tapping any one of
                        // them, whether ticking or unticking, clears and unsaves the other two and
                        // redraws them if they are visible.
                        if (position == kRecord_Stampduty) {
                            dChecked[kRecord_Stampdutydsd] = false;
                            updateSavedAmountChecked(kRecord_Stampdutydsd);
                            updateItemAtPosition(kRecord_Stampdutydsd);

                            dChecked[kRecord_Stampdutydsd_New] = false;
                            updateSavedAmountChecked(kRecord_Stampdutydsd_New);
                            updateItemAtPosition(kRecord_Stampdutydsd_New);
                        } else if (position == kRecord_Stampdutydsd) {
                            dChecked[kRecord_Stampduty] = false;
                            updateSavedAmountChecked(kRecord_Stampduty);
                            updateItemAtPosition(kRecord_Stampduty);

                            dChecked[kRecord_Stampdutydsd_New] = false;
                            updateSavedAmountChecked(kRecord_Stampdutydsd_New);
                            updateItemAtPosition(kRecord_Stampdutydsd_New);
                        } else if (position == kRecord_Stampdutydsd_New) {
                            dChecked[kRecord_Stampduty] = false;
                            updateSavedAmountChecked(kRecord_Stampduty);
                            updateItemAtPosition(kRecord_Stampduty);

                            dChecked[kRecord_Stampdutydsd] = false;
                            updateSavedAmountChecked(kRecord_Stampdutydsd);
                            updateItemAtPosition(kRecord_Stampdutydsd);
                        }

                        // Recomputes the total after any tick change, including the cleared rows.
                        calTotalChecked();
                    }
                }
            });

            // Shows the list only after the adapter is attached.
            findViewById(R.id.layoutInfoLoading).setVisibility(View.GONE);
            findViewById(R.id.layoutInfoMain).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches one row's sub-views; it is stored as the view's tag so recycled rows skip
     * findViewById.
     */
    public static class ViewHolder {
        View viewItem;
        View viewHeader;
        TextView textHeader;

        View viewRecord;
        TextView textCaption;
        TextView textAmount;
        TextView textRemark;

        CheckBox checkboxSelected;
    }

    /**
     * Reads the activity's record arrays directly, so it must only be attached after InitTask has
     * filled them.
     */
    class ListAdapter extends BaseAdapter
    {
        @Override
        public boolean isEnabled(int position)
        {
            // Rows without a checkbox are disabled, so the item click listener only ever receives
            // checkable rows.
            return dCanChecked[position];
        }

        @Override
        public int getCount()
        {
            return (recordCount);
        }

        @Override
        public Object getItem(int position)
        {
            return (dCaption[position]);
        }

        @Override
        public long getItemId(int position)
        {
            return (position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            ViewHolder holder;

            // Inflates and caches a new row only when there is no recycled view to reuse.
            if (convertView == null)
            {
                view = getLayoutInflater().inflate(R.layout.mortcalexdetailitem, parent, false);

                holder = new ViewHolder();

                holder.viewItem = view.findViewById(R.id.layoutItem);

                holder.viewHeader = view.findViewById(R.id.tableRowHeader);
                holder.textHeader = (TextView)view.findViewById(R.id.textHeader);

                holder.viewRecord = view.findViewById(R.id.tableRowRecord);
                holder.textCaption = (TextView)view.findViewById(R.id.textCaption);
                holder.textAmount = (TextView)view.findViewById(R.id.textAmount);
                holder.textRemark = (TextView)view.findViewById(R.id.textRemark);


                holder.checkboxSelected = (CheckBox)view.findViewById(R.id.checkboxSelected);

                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }


            int sectionIndex;
            sectionIndex = sectionInPosition(position);

            // A header row shows only its header part; an empty caption, such as the total
            // section's header, hides it entirely.
            if (isSectionHeader(sectionIndex,position))
            {
                // header
                if (dCaption[position].length() > 0)
                {
                    setHeader(holder.textHeader, dCaption[position], "");

                    holder.viewHeader.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.viewHeader.setVisibility(View.GONE);
                }

                holder.viewRecord.setVisibility(View.GONE);
            }
            else
            {
                // record
                if (dCaption[position].length() > 0)
                {
                    setCaption(holder.textCaption, dCaption[position], "");
                    // The total row is drawn larger and bold. Other rows reset size and style,
                    // because a recycled view may still carry the total's styling.
                    if (position == kRecord_Total)
                    {
                        holder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        holder.textCaption.setTypeface(null, Typeface.BOLD);
                    }
                    else
                    {
                        holder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        holder.textCaption.setTypeface(null, Typeface.NORMAL);
                    }
                    holder.textCaption.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.textCaption.setVisibility(View.GONE);
                }

                if (dRemark[position].length() > 0)
                {
                    setRemark(holder.textRemark, dRemark[position], "");
                    holder.textRemark.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.textRemark.setVisibility(View.GONE);
                }

                // An empty amount makes the view INVISIBLE rather than GONE, so it keeps its
                // layout space.
                if (dAmount[position].length() > 0)
                {
                    setAmount(holder.textAmount, dAmount[position], "");
                    if (position == kRecord_Total)
                    {
                        holder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        holder.textAmount.setTextColor(Color.rgb(0, 122, 255));
                        holder.textAmount.setTypeface(null, Typeface.BOLD);
                    }
                    else
                    {
                        holder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        holder.textAmount.setTextColor(Color.rgb(0, 0, 0));
                        holder.textAmount.setTypeface(null, Typeface.NORMAL);
                    }
                    holder.textAmount.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.textAmount.setVisibility(View.INVISIBLE);
                }

                // Non-checkable rows hide the checkbox but keep its space.
                if (dCanChecked[position])
                {
                    holder.checkboxSelected.setVisibility(View.VISIBLE);
                    holder.checkboxSelected.setChecked(dChecked[position]);
                }
                else
                {
                    holder.checkboxSelected.setVisibility(View.INVISIBLE);
                }


                holder.viewHeader.setVisibility(View.GONE);
                holder.viewRecord.setVisibility(View.VISIBLE);
            }

            // Highlights the monthly payment row; every other row is set back to white, because
            // recycled views keep their previous background.
            if (position == kRecord_Monthlypayment)
            {
                holder.viewItem.setBackgroundColor(getResources().getColor(R.color.mortCalExDetailHighLightColor));
            }
            else
            {
                holder.viewItem.setBackgroundColor(Color.WHITE);
            }

            return (view);
        }
    }
}
