/*
 * Runs a mortgage calculator with three modes. The first works out the down payment and monthly
 * payment from price, loan percentage, years and interest rate. The second works back from a
 * monthly payment to the loan amount and price, and the third counts how many whole years a
 * payment takes to clear the loan. All three layouts share one set of string fields: each EditText
 * watcher parses its text into a field and, while the allowEditTextChange guard is open, calls the
 * cal* methods that write derived values back to fields and views. The radio group sets
 * selectType, reloadActivity fills the chosen layout from the shared fields, and cal checks the
 * fields and opens MortCalExDetail with them.
 */
package hk.obvotix.pinnacle;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Implements the radio group listener itself, so switching tabs on actionBarOption arrives in
 * onCheckedChanged.
 */
public class MortCalEx extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private static final int MORTCALEXMORE_ACTIVITY_REQUEST_CODE = 100;

    DecimalFormat roundToFormat = new DecimalFormat("###0"); //no decimal places, no thousand separator

    /**
     * Every value is kept as the string shown in the fields. price, loanAmount, downPayment and
     * monthlyPayment are whole dollars, loan is a loan-to-price percentage (70 means 70%), and
     * interestRate is an annual percent such as "2.5". years is a whole number of years, or "-1"
     * after calYears found no term within its month cap. Each cal* method parses these again, so
     * every writer must leave them as parseable numbers.
     */
    private String loan;
    private String interestRate;
    private String loanAmount;
    private String years;
    private String downPayment;
    private String monthlyPayment;
    private String price;
    /**
     * Price read from the launching activity's Intent extras under "price", in units of 10,000;
     * stays null when the extras or the key are absent.
     */
    private String pPrice;
    private String updateTimeCNY;
    private String exrateCNY;
    private boolean showCNY;

    /**
     * Guard against watcher feedback. A cal* method that writes into another EditText fires that
     * field's watcher at once; with the guard closed, that watcher only stores its parsed value.
     * Without the guard, editing the loan amount would run calLoan_MP, whose write to the loan
     * field would run calLoanAmount_MP, and so on back and forth.
     */
    private boolean allowEditTextChange;
    private MortCalExLayout mortCalExLayout;

    /**
     * Used only for display, e.g. 1500000 becomes "HK$ 1,500,000"; the stored fields use
     * roundToFormat instead so they can be parsed back with Double.parseDouble.
     */
    DecimalFormat amountToFormat = new DecimalFormat("HK$ #,##0");
    DecimalFormat amountXToFormat = new DecimalFormat("#,##0");

    ActionBarRadioGroup actionBarOption;
    private int selectType; //1:MP, 2:Price, 3:Years

    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields and the cached rootView when the activity is
        // re-created, which onCreateView and onViewCreated rely on to skip rebuilding and
        // re-initialising.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view keeps whatever the user has typed; the layout object is built
        // only on the first call.
        if (rootView != null)
            return rootView;
        // The MortCalExLayout is itself the root view, so rootView and mortCalExLayout always
        // refer to the same object.
        rootView = mortCalExLayout = new MortCalExLayout(getActivity(), null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A retained instance gets its view back already set up, with the user's values in it.
        if (actionBarOption != null)
            return;
        //initial data
        updateTimeCNY = "";

        selectType = 1; //default: MP
        allowEditTextChange = true;
        showCNY = false;

        // Keeps the soft keyboard hidden when the screen opens, so it appears only once the user
        // taps a field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        actionBarOption = (ActionBarRadioGroup) rootView.findViewById(R.id.actionBarOption);
        // The tab is checked before the listener is attached below, so this first check does not
        // reach onCheckedChanged and trigger an extra reload.
        if (selectType == 1) {
            actionBarOption.check(R.id.btnMP);
        } else if (selectType == 2) {
            actionBarOption.check(R.id.btnPrice);
        } else if (selectType == 3) {
            actionBarOption.check(R.id.btnYears);
        }
        actionBarOption.setOnCheckedChangeListener(this);
        // resetData must run before the setup* calls and reloadActivity: it fills every shared
        // field with defaults, which the show* methods then parse. Its calMonthlyPayment only
        // writes TextViews, and no watcher is attached yet.
        resetData();
        setupMP();
        setupPrice();
        setupYears();

        // A passed price replaces the default 5,000,000, e.g. "650" becomes 6,500,000; a zero,
        // negative or unparsable value keeps the default price, but the loan amount and payment
        // are still recomputed below.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            pPrice = bundle.getString("price");
        }

        if (pPrice != null) {
            double tmpPPrice = 0.0;
            try {
                tmpPPrice = Double.parseDouble(pPrice);
            } catch (NumberFormatException e) {
            }

            if (tmpPPrice > 0) {
                // convert to full price, as the passed price is in units of 10,000
                price = "" + (int) (tmpPPrice * 10000);
            }
            // Brings the loan amount and payment in line with the passed price; the EditText texts
            // of the MP layout are filled afterwards by reloadActivity.
            calLoanAmount_MP();
            calMonthlyPayment();
        }

        // selectType is 1 at this point, so this copies the shared fields into the MP layout and
        // hides the other two layouts.
        reloadActivity();

        //the button from layout
        Button btnReset = (Button) (rootView.findViewById(R.id.buttonReset));
        Button btnCal = (Button) (rootView.findViewById(R.id.buttonCal));
        Button btnReset2 = (Button) (rootView.findViewById(R.id.buttonReset2));
        Button btnCal2 = (Button) (rootView.findViewById(R.id.buttonCal2));
        Button btnReset3 = (Button) (rootView.findViewById(R.id.buttonReset3));
        Button btnCal3 = (Button) (rootView.findViewById(R.id.buttonCal3));

        // Each of the three layouts has its own Reset and Calculate buttons; every pair runs the
        // same reset and cal, which act on the shared fields whichever layout is visible.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        btnCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cal();
            }
        });

        btnReset2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        btnCal2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cal();
            }
        });

        btnReset3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        btnCal3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cal();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Wires the MP layout, where price, loan percentage, years and rate are inputs and down
     * payment and monthly payment are outputs. Loan amount and loan percentage are linked both
     * ways through the price: editing either one recomputes the other.
     */
    public void setupMP() {
        View layoutMP = rootView.findViewById(R.id.layoutMP);
        final EditText editTextPrice = (EditText) layoutMP.findViewById(R.id.editTextPrice);
        final EditText editTextLoan = (EditText) layoutMP.findViewById(R.id.editTextLoan);
        final EditText editTextLoanAmount = (EditText) layoutMP.findViewById(R.id.editTextLoanAmount);
        final EditText editTextYears = (EditText) layoutMP.findViewById(R.id.editTextYears);
        final EditText editTextInterestRate = (EditText) layoutMP.findViewById(R.id.editTextInterestRate);

        // Fields holding money amounts show the word amount while focused and hide it on blur; the
        // percentage, years and rate fields only disable it when they take focus.
        editTextPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.showWordAmount(editTextPrice);
                } else {
                    mortCalExLayout.hideWordAmount();
                }
            }
        });

        // NumberTextWatcher is added before the parsing watcher below, and that watcher strips
        // commas first, so grouped text such as "5,000,000" is read as 5000000.
        editTextPrice.addTextChangedListener(new NumberTextWatcher(editTextPrice));

        editTextPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that does not parse, including an empty field, is stored as "0", and any
                // fraction is dropped, so "5000000.9" is stored as "5000000". The field is stored
                // even while the guard is closed, so values written by a cal* method are picked up
                // too.
                double price = 0;
                try {
                    price = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.price = "" + (int) price;

                // A new price changes the loan amount for the current percentage, and then the
                // payment on that amount.
                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calLoanAmount_MP();
                    calMonthlyPayment();
                    mortCalExLayout.showWordAmount(editTextPrice);
                    allowEditTextChange = true;
                }
            }
        });

        editTextLoan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.disableWordAmount();
                }
            }
        });

        editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));

        editTextLoan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double loan = 0;
                try {
                    loan = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.loan = "" + (int) loan;

                // A new percentage keeps the price and recomputes the loan amount (60 on 5,000,000
                // gives 3,000,000), then the payment.
                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calLoanAmount_MP();
                    calMonthlyPayment();
                    allowEditTextChange = true;
                }
            }
        });

        editTextLoanAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.showWordAmount(editTextLoanAmount);
                } else {
                    mortCalExLayout.hideWordAmount();
                }
            }
        });

        editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount));

        editTextLoanAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double loanAmount = 0;
                try {
                    loanAmount = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.loanAmount = "" + (int) loanAmount;

                // Editing the amount works the other way round: calLoan_MP turns it back into a
                // whole percentage of the price before the payment is recomputed.
                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calLoan_MP();
                    calMonthlyPayment();
                    mortCalExLayout.showWordAmount(editTextLoanAmount);
                    allowEditTextChange = true;
                }
            }
        });

        editTextYears.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.disableWordAmount();
                }
            }
        });

        editTextYears.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double years = 0;
                try {
                    // Years has no comma stripping and no number watcher. A fraction such as
                    // "25.5" is cut to "25", which keeps years an integer string for the
                    // Integer.parseInt calls in the show* methods and cal.
                    years = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.years = "" + (int) years;

                // Years and rate do not affect the loan amount, so only the payment is recomputed.
                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calMonthlyPayment();
                    allowEditTextChange = true;
                }
            }
        });

        editTextInterestRate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.disableWordAmount();
                }
            }
        });

        editTextInterestRate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double interestRate = 0;
                try {
                    interestRate = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                }
                // The rate keeps its fraction ("2.5" stays "2.5"); unparsable text becomes "0.0",
                // which the cal* methods use as a zero rate.
                MortCalEx.this.interestRate = "" + interestRate;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calMonthlyPayment();
                    allowEditTextChange = true;
                }
            }
        });

    }

    /**
     * Wires the Price layout, where monthly payment, loan percentage, years and rate are inputs.
     * The loan amount, down payment and price are derived from them by working the payment back
     * through the interest factor.
     */
    public void setupPrice() {
        View layoutPrice = rootView.findViewById(R.id.layoutPrice);
        final EditText editTextMonthlyPayment2 = (EditText) layoutPrice.findViewById(R.id.editTextMonthlyPayment2);
        final EditText editTextLoan2 = (EditText) layoutPrice.findViewById(R.id.editTextLoan2);
        final EditText editTextLoanAmount2 = (EditText) layoutPrice.findViewById(R.id.editTextLoanAmount2);
        final EditText editTextYears2 = (EditText) layoutPrice.findViewById(R.id.editTextYears2);
        final EditText editTextInterestRate2 = (EditText) layoutPrice.findViewById(R.id.editTextInterestRate2);

        editTextMonthlyPayment2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.showWordAmount(editTextMonthlyPayment2);
                } else {
                    mortCalExLayout.hideWordAmount();
                }
            }
        });

        editTextMonthlyPayment2.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment2));

        editTextMonthlyPayment2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double monthlyPayment = 0;
                try {
                    monthlyPayment = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                }
                // Stored as whole dollars, like the amount fields of the MP layout; an unparsable
                // entry becomes "0", which makes the derived loan amount and price 0.
                MortCalEx.this.monthlyPayment = "" + (int) monthlyPayment;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    // The loan amount depends only on payment, years and rate, so it is worked out
                    // first; calPrice then spreads it over the loan percentage.
                    calLoanAmountFromMonthlyPayment();
                    calPrice();
                    mortCalExLayout.showWordAmount(editTextMonthlyPayment2);
                    allowEditTextChange = true;
                }
            }
        });

        editTextLoan2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.disableWordAmount();
                }
            }
        });

        editTextLoan2.addTextChangedListener(new NumberTextWatcher(editTextLoan2));

        editTextLoan2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double loan = 0;
                try {
                    loan = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.loan = "" + (int) loan;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    // The percentage does not change the loan amount, only how the price splits
                    // into loan and down payment, so calPrice alone is enough.
                    calPrice();
                    allowEditTextChange = true;
                }
            }
        });

        editTextLoanAmount2.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount2));
        // In this layout the loan amount is an output of calLoanAmountFromMonthlyPayment, so the
        // field is disabled and gets no parsing watcher or focus listener.
        editTextLoanAmount2.setEnabled(false);

        editTextYears2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.disableWordAmount();
                }
            }
        });

        editTextYears2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double years = 0;
                try {
                    years = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.years = "" + (int) years;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    // Both years and rate change the interest factor, so the loan amount and then
                    // the price are recomputed.
                    calLoanAmountFromMonthlyPayment();
                    calPrice();
                    allowEditTextChange = true;
                }
            }
        });

        editTextInterestRate2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.disableWordAmount();
                }
            }
        });

        editTextInterestRate2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double interestRate = 0;
                try {
                    interestRate = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.interestRate = "" + interestRate;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calLoanAmountFromMonthlyPayment();
                    calPrice();
                    allowEditTextChange = true;
                }
            }
        });

    }

    /**
     * Wires the Years layout. Price, loan percentage or loan amount, monthly payment and rate are
     * inputs, and calYears derives the whole-year term and the down payment.
     */
    public void setupYears() {
        View layoutYears = rootView.findViewById(R.id.layoutYears);
        final EditText editTextPrice3 = (EditText) layoutYears.findViewById(R.id.editTextPrice3);
        final EditText editTextLoan3 = (EditText) layoutYears.findViewById(R.id.editTextLoan3);
        final EditText editTextLoanAmount3 = (EditText) layoutYears.findViewById(R.id.editTextLoanAmount3);
        final EditText editTextMonthlyPayment3 = (EditText) layoutYears.findViewById(R.id.editTextMonthlyPayment3);
        final EditText editTextInterestRate3 = (EditText) layoutYears.findViewById(R.id.editTextInterestRate3);

        editTextPrice3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.showWordAmount(editTextPrice3);
                } else {
                    mortCalExLayout.hideWordAmount();
                }
            }
        });

        editTextPrice3.addTextChangedListener(new NumberTextWatcher(editTextPrice3));

        editTextPrice3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double price = 0;
                try {
                    price = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.price = "" + (int) price;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    // Price and percentage give the loan amount, which calYears then measures in
                    // monthly payments.
                    calLoanAmount_Years();
                    calYears();
                    mortCalExLayout.showWordAmount(editTextPrice3);
                    allowEditTextChange = true;
                }
            }
        });

        editTextLoan3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.disableWordAmount();
                }
            }
        });

        editTextLoan3.addTextChangedListener(new NumberTextWatcher(editTextLoan3));

        editTextLoan3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double loan = 0;
                try {
                    loan = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.loan = "" + (int) loan;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calLoanAmount_Years();
                    calYears();
                    allowEditTextChange = true;
                }
            }
        });

        editTextLoanAmount3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.showWordAmount(editTextLoanAmount3);
                } else {
                    mortCalExLayout.hideWordAmount();
                }
            }
        });

        editTextLoanAmount3.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount3));

        editTextLoanAmount3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double loanAmount = 0;
                try {
                    loanAmount = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.loanAmount = "" + (int) loanAmount;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    // The amount is turned into a whole percentage first, because calYears works
                    // out the loan portion from price and loan and does not read loanAmount.
                    calLoan_Years();
                    calYears();
                    mortCalExLayout.showWordAmount(editTextLoanAmount3);
                    allowEditTextChange = true;
                }
            }
        });

        editTextMonthlyPayment3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.showWordAmount(editTextMonthlyPayment3);
                } else {
                    mortCalExLayout.hideWordAmount();
                }
            }
        });

        editTextMonthlyPayment3.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment3));

        editTextMonthlyPayment3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double monthlyPayment = 0;
                try {
                    monthlyPayment = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.monthlyPayment = "" + (int) monthlyPayment;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    // A new payment leaves price and loan unchanged, so only the term is
                    // recomputed.
                    calYears();
                    mortCalExLayout.showWordAmount(editTextMonthlyPayment3);
                    allowEditTextChange = true;
                }
            }
        });

        editTextInterestRate3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mortCalExLayout.disableWordAmount();
                }
            }
        });

        editTextInterestRate3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double interestRate = 0;
                try {
                    interestRate = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                }
                MortCalEx.this.interestRate = "" + interestRate;

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    // The rate only changes how fast the discounted payments add up, so calYears
                    // alone is rerun.
                    calYears();
                    allowEditTextChange = true;
                }
            }
        });

    }

    /**
     * Shows the layout that selectType names; an unknown value leaves all three layouts as they
     * are.
     */
    public void reloadActivity() {
        if (selectType == 1) { //default:MP
            showMP();
        } else if (selectType == 2) { //PRICE
            showPrice();
        } else if (selectType == 3) { //YEARS
            showYears();
        }
    }

    public void showMP() {
        // The guard stays closed for the whole method, so the setText calls below only update the
        // shared fields through the watchers and start no recalculation.
        allowEditTextChange = false;
        // A "-1" term left by the Years layout cannot be paid over, so this layout falls back to
        // 25 years and recomputes the payment before filling its fields.
        if (Integer.parseInt(this.years) == -1) {
            this.years = "25";
            calMonthlyPayment();
        }

        View layoutMP = rootView.findViewById(R.id.layoutMP);
        final EditText editTextPrice = (EditText) layoutMP.findViewById(R.id.editTextPrice);
        final EditText editTextLoan = (EditText) layoutMP.findViewById(R.id.editTextLoan);
        final EditText editTextLoanAmount = (EditText) layoutMP.findViewById(R.id.editTextLoanAmount);
        final EditText editTextYears = (EditText) layoutMP.findViewById(R.id.editTextYears);
        final EditText editTextInterestRate = (EditText) layoutMP.findViewById(R.id.editTextInterestRate);
        final TextView textViewDownPayment = (TextView) layoutMP.findViewById(R.id.textViewDownPayment);
        final TextView textViewMonthlyPayment = (TextView) layoutMP.findViewById(R.id.textViewMonthlyPayment);

        editTextPrice.setText(price);
        editTextLoan.setText(loan);
        editTextLoanAmount.setText(loanAmount);
        editTextYears.setText(this.years);
        editTextInterestRate.setText(interestRate);

        // downPayment and monthlyPayment are plain digit strings, so they parse back here to be
        // shown in the HK$ format.
        double tmpDP = Double.parseDouble(downPayment);
        textViewDownPayment.setText(amountToFormat.format(tmpDP));
        double tmpMP = Double.parseDouble(monthlyPayment);
        textViewMonthlyPayment.setText(amountToFormat.format(tmpMP));

        View layoutPrice = rootView.findViewById(R.id.layoutPrice);
        View layoutYears = rootView.findViewById(R.id.layoutYears);
        layoutMP.setVisibility(View.VISIBLE);
        layoutPrice.setVisibility(View.GONE);
        layoutYears.setVisibility(View.GONE);

        allowEditTextChange = true;
    }

    public void showPrice() {
        allowEditTextChange = false;
        // Same 25-year fallback as showMP, but it recomputes this layout's derived loan amount and
        // price.
        if (Integer.parseInt(this.years) == -1) {
            this.years = "25";
            calLoanAmountFromMonthlyPayment();
            calPrice();
        }

        View layoutPrice = rootView.findViewById(R.id.layoutPrice);
        final EditText editTextMonthlyPayment2 = (EditText) layoutPrice.findViewById(R.id.editTextMonthlyPayment2);
        final EditText editTextLoan2 = (EditText) layoutPrice.findViewById(R.id.editTextLoan2);
        final EditText editTextLoanAmount2 = (EditText) layoutPrice.findViewById(R.id.editTextLoanAmount2);
        final EditText editTextYears2 = (EditText) layoutPrice.findViewById(R.id.editTextYears2);
        final EditText editTextInterestRate2 = (EditText) layoutPrice.findViewById(R.id.editTextInterestRate2);
        final TextView textViewDownPayment2 = (TextView) layoutPrice.findViewById(R.id.textViewDownPayment2);
        final TextView textViewPrice2 = (TextView) layoutPrice.findViewById(R.id.textViewPrice2);

        editTextMonthlyPayment2.setText(monthlyPayment);
        editTextLoan2.setText(loan);
        editTextLoanAmount2.setText(loanAmount);
        editTextYears2.setText(this.years);
        editTextInterestRate2.setText(interestRate);
        textViewDownPayment2.setText(downPayment);
        textViewPrice2.setText(price);

        double tmpDP = Double.parseDouble(downPayment);
        textViewDownPayment2.setText(amountToFormat.format(tmpDP));
        double tmpPrice = Double.parseDouble(price);
        textViewPrice2.setText(amountToFormat.format(tmpPrice));

        View layoutMP = rootView.findViewById(R.id.layoutMP);
        View layoutYears = rootView.findViewById(R.id.layoutYears);
        layoutMP.setVisibility(View.GONE);
        layoutYears.setVisibility(View.GONE);
        layoutPrice.setVisibility(View.VISIBLE);
        allowEditTextChange = true;
    }

    /**
     * In this layout years is a result, so it goes into a TextView rather than an EditText.
     */
    public void showYears() {
        allowEditTextChange = false;
        View layoutYears = rootView.findViewById(R.id.layoutYears);
        final EditText editTextPrice3 = (EditText) layoutYears.findViewById(R.id.editTextPrice3);
        final EditText editTextLoan3 = (EditText) layoutYears.findViewById(R.id.editTextLoan3);
        final EditText editTextLoanAmount3 = (EditText) layoutYears.findViewById(R.id.editTextLoanAmount3);
        final EditText editTextMonthlyPayment3 = (EditText) layoutYears.findViewById(R.id.editTextMonthlyPayment3);
        final EditText editTextInterestRate3 = (EditText) layoutYears.findViewById(R.id.editTextInterestRate3);
        final TextView textViewDownPayment3 = (TextView) layoutYears.findViewById(R.id.textViewDownPayment3);
        final TextView textViewYears3 = (TextView) layoutYears.findViewById(R.id.textViewYears3);

        editTextPrice3.setText(price);
        editTextLoan3.setText(loan);
        editTextLoanAmount3.setText(loanAmount);
        editTextMonthlyPayment3.setText(monthlyPayment);
        editTextInterestRate3.setText(interestRate);

        double tmpDP = Double.parseDouble(downPayment);
        textViewDownPayment3.setText(amountToFormat.format(tmpDP));
        // A "-1" term shows the localized incorrect-input message in place of a number; no 25-year
        // fallback is applied here.
        if (Integer.parseInt(years) == -1) {
            textViewYears3.setText(Language.MyLocalizedString(this.getActivity(), R.string.Incorrect_Input_EM));
        } else {
            textViewYears3.setText(years);
        }

        View layoutMP = rootView.findViewById(R.id.layoutMP);
        View layoutPrice = rootView.findViewById(R.id.layoutPrice);
        layoutMP.setVisibility(View.GONE);
        layoutPrice.setVisibility(View.GONE);
        layoutYears.setVisibility(View.VISIBLE);
        allowEditTextChange = true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        System.out.println("onCheckedChanged");
        // Maps the checked id to selectType and redraws. An id matching none of the three keeps
        // the previous type but still reloads it.
        if (group == actionBarOption) {//btnMP, btnPrice, btnYears
            if (checkedId == R.id.btnMP) {
                selectType = 1;
            } else if (checkedId == R.id.btnPrice) {
                selectType = 2;
            } else if (checkedId == R.id.btnYears) {
                selectType = 3;
            }
            reloadActivity();
        }
    }

    /**
     * Loan amount is price × percentage / 100, rounded to whole dollars: 5,000,000 at 70 gives
     * 3,500,000. A zero or negative price or percentage gives 0. Writing the EditText fires its
     * watchers, which only store the value when the guard is closed.
     */
    public void calLoanAmount_MP() {
        double dPrice = Double.parseDouble(price);
        double dLoan = Double.parseDouble(loan);
        double dLoanAmount = 0;
        if (dPrice > 0 && dLoan > 0) {
            dLoanAmount = dPrice * dLoan / 100;
        }
        loanAmount = roundToFormat.format(dLoanAmount);
        View layoutMP = rootView.findViewById(R.id.layoutMP);
        EditText editTextLoanAmount = (EditText) layoutMP.findViewById(R.id.editTextLoanAmount);
        editTextLoanAmount.setText(loanAmount);
    }

    /**
     * Inverse of calLoanAmount_MP, rounded to a whole percent: 3,500,000 on 5,000,000 gives 70,
     * while 3,333,333 gives 66.67, stored as "67". A zero or negative price or amount gives 0.
     */
    public void calLoan_MP() {
        double dPrice = Double.parseDouble(price);
        double dLoanAmount = Double.parseDouble(loanAmount);
        double dLoan = 0;
        if (dPrice > 0 && dLoanAmount > 0) {
            dLoan = dLoanAmount / dPrice * 100;
        }
        loan = roundToFormat.format(dLoan);
        View layoutMP = rootView.findViewById(R.id.layoutMP);
        EditText editTextLoan = (EditText) layoutMP.findViewById(R.id.editTextLoan);
        editTextLoan.setText(loan);
    }

    /**
     * Down payment is the part of the price not covered by the loan percentage, and the payment is
     * the loan portion divided by the interest factor. With the defaults, 5,000,000 at 70 leaves
     * 1,500,000 down. 3,500,000 over 25 years at 2.5% uses a monthly rate of about 0.002083 and a
     * factor of about 222.91, giving about 15,702 a month. Both values are stored as digit strings
     * and shown in the MP layout in HK$ format.
     */
    public void calMonthlyPayment() {
        double dPrice = Double.parseDouble(price);
        double dLoan = Double.parseDouble(loan);
        double dYears = Double.parseDouble(years);
        double dInterestRate = Double.parseDouble(interestRate);
        double dDownPayment = dPrice * (1 - dLoan / 100);
        double dMonthlyPayment = (dPrice - dDownPayment) / getInterestFactor(dYears, (dInterestRate / 100 / 12));

        this.downPayment = roundToFormat.format(dDownPayment);
        monthlyPayment = roundToFormat.format(dMonthlyPayment);

        View layoutMP = rootView.findViewById(R.id.layoutMP);
        TextView textViewDownPayment = (TextView) layoutMP.findViewById(R.id.textViewDownPayment);
        textViewDownPayment.setText(amountToFormat.format(dDownPayment));
        TextView textViewMonthlyPayment = (TextView) layoutMP.findViewById(R.id.textViewMonthlyPayment);
        textViewMonthlyPayment.setText(amountToFormat.format(dMonthlyPayment));
    }

    /**
     * The loan amount is the value today of the payments, payment × interest factor: 15,702 a
     * month over 25 years at 2.5% gives about 3,500,100. A years value of 0 makes the factor 0, so
     * the amount is 0.
     */
    public void calLoanAmountFromMonthlyPayment() {
        double dMP = Double.parseDouble(monthlyPayment);
        double dYears = Double.parseDouble(years);
        double dInterestRate = Double.parseDouble(interestRate);
        double dLoanAmount = dMP * getInterestFactor(dYears, (dInterestRate / 100 / 12));
        this.loanAmount = roundToFormat.format(dLoanAmount);

        View layoutPrice = rootView.findViewById(R.id.layoutPrice);
        EditText editTextLoanAmount2 = (EditText) layoutPrice.findViewById(R.id.editTextLoanAmount2);
        editTextLoanAmount2.setText(loanAmount);
    }

    public void calPrice() {
        double dMP = Double.parseDouble(monthlyPayment);
        double dLoan = Double.parseDouble(loan);
        double dYears = Double.parseDouble(years);
        double dInterestRate = Double.parseDouble(interestRate);

        // The loan amount is worked out again here rather than read from loanAmount, so calPrice
        // gives the same result whether or not calLoanAmountFromMonthlyPayment ran first.
        double dLoanAmount = dMP * getInterestFactor(dYears, (dInterestRate / 100 / 12));
        // The loan is dLoan percent of the price, so the down payment is the other (100 − dLoan)
        // percent: about 3,500,100 at 70 gives about 1,500,040 down and a price of about
        // 5,000,140.
        double dDownPayment = dLoanAmount / dLoan * (100 - dLoan);
        double dPrice = dLoanAmount + dDownPayment;
        // With no loan percentage there is no price to work back to, so both stay 0.
        if (dLoan <= 0) {
            dDownPayment = 0;
            dPrice = 0;
        }

        this.downPayment = roundToFormat.format(dDownPayment);
        this.price = roundToFormat.format(dPrice);

        View layoutPrice = rootView.findViewById(R.id.layoutPrice);
        TextView textViewDownPayment2 = (TextView) layoutPrice.findViewById(R.id.textViewDownPayment2);
        textViewDownPayment2.setText(amountToFormat.format(dDownPayment));
        TextView textViewPrice2 = (TextView) layoutPrice.findViewById(R.id.textViewPrice2);
        textViewPrice2.setText(amountToFormat.format(dPrice));
    }

    /**
     * Same arithmetic and rounding as calLoanAmount_MP, but the result goes to the loan amount
     * field of the Years layout.
     */
    public void calLoanAmount_Years() {
        double dPrice = Double.parseDouble(price);
        double dLoan = Double.parseDouble(loan);
        double dLoanAmount = 0;
        if (dPrice > 0 && dLoan > 0) {
            dLoanAmount = dPrice * dLoan / 100;
        }
        loanAmount = roundToFormat.format(dLoanAmount);
        View layoutYears = rootView.findViewById(R.id.layoutYears);
        EditText editTextLoanAmount3 = (EditText) layoutYears.findViewById(R.id.editTextLoanAmount3);
        editTextLoanAmount3.setText(loanAmount);
    }

    /**
     * Same arithmetic and rounding as calLoan_MP, but the result goes to the loan field of the
     * Years layout.
     */
    public void calLoan_Years() {
        double dPrice = Double.parseDouble(price);
        double dLoanAmount = Double.parseDouble(loanAmount);
        double dLoan = 0;
        if (dPrice > 0 && dLoanAmount > 0) {
            dLoan = dLoanAmount / dPrice * 100;
        }
        loan = roundToFormat.format(dLoan);
        View layoutYears = rootView.findViewById(R.id.layoutYears);
        EditText editTextLoan = (EditText) layoutYears.findViewById(R.id.editTextLoan3);
        editTextLoan.setText(loan);
    }

    /**
     * Works out the loan portion from price and percentage, expresses it as a number of monthly
     * payments, and lets getYears count how many discounted payments cover it. A result of -1 is
     * stored in years as "-1", which the show* methods and cal check for.
     */
    public void calYears() {
        double dPrice = Double.parseDouble(price);
        double dLoan = Double.parseDouble(loan);
        double dInterestRate = Double.parseDouble(interestRate);
        double dMonthlyPayment = Double.parseDouble(monthlyPayment);
        double dDownPayment = dPrice * (1 - dLoan / 100);
        int yearCount = getYears(((dPrice - dDownPayment) / dMonthlyPayment), dInterestRate / 100 / 12);
        this.downPayment = roundToFormat.format(dDownPayment);
        this.years = roundToFormat.format(yearCount);

        View layoutYears = rootView.findViewById(R.id.layoutYears);
        TextView textViewDownPayment3 = (TextView) layoutYears.findViewById(R.id.textViewDownPayment3);
        textViewDownPayment3.setText(amountToFormat.format(dDownPayment));
        TextView textViewYears3 = (TextView) layoutYears.findViewById(R.id.textViewYears3);
        if (yearCount == -1) {
            textViewYears3.setText(Language.MyLocalizedString(this.getActivity(), R.string.Incorrect_Input_EM));
        } else {
            textViewYears3.setText(years);
        }
    }

    //return number of years, or -1 if the month limit is reached before the loan is repaid
    public int getYears(double remainAmount, double intRate) {
        // remainAmount is the loan measured in monthly payments, and each pass subtracts the value
        // today of the next payment, 1/(1+r)^k for month k. For example, 3,500,000 / 15,702 is
        // about 222.90, and at 2.5% the discounted sum first reaches that at month 300, so the
        // result is 25 years. At a zero rate each month removes exactly 1, so the month count is
        // the ratio rounded up.
        int i = 0;
        int wholeYears;
        double rate = intRate + 1;
        double removeIndex = rate;
        // The loop stops after 1189 months. The discounted sum can never exceed 1/r, which is 480
        // payments at 2.5%. A loan of 3,500,000 at 7,000 a month is 500 payments, so it runs to
        // the cap and returns -1. A zero payment gives an infinite ratio and also ends at the cap.
        int maxMonth = 1189;

        // subtract the discounted value of each monthly payment until nothing remains
        while (remainAmount > 0 && i < maxMonth) {
            remainAmount = remainAmount - 1 / removeIndex;
            removeIndex = removeIndex * rate;
            i++;
        }
        if (i < maxMonth) {
            // Only whole years count, so 311 months reports 25.
            wholeYears = (int) Math.floor(i / 12.0);
        } else {
            wholeYears = -1;
        }
        return wholeYears;
    }

    public void resetData() {
        // Defaults are a 5,000,000 price, 70% loan and 25 years at 2.5%. downPayment and
        // monthlyPayment start at "0" so that calMonthlyPayment can then overwrite them from the
        // other fields.
        price = "5000000";
        loan = "70";
        loanAmount = "3500000"; //70%*5000000;
        years = "25";
        interestRate = "2.5";
        downPayment = "0";
        monthlyPayment = "0";

        calMonthlyPayment();
    }

    public void reset() {
        // Restores the defaults and then redraws whichever layout selectType names, so every
        // visible field shows the defaults again.
        resetData();
        reloadActivity();
    }

    public void cal() {
        String message = "";
        // The emptiness checks run in order and report only the first empty field found.
        if (price.length() == 0) {
            message = Language.MyLocalizedString(this.getActivity(), R.string.Please_input_the_price);
        } else if (loan.length() == 0) {
            message = Language.MyLocalizedString(this.getActivity(), R.string.Please_input_the_loan_amount);
        } else if (monthlyPayment.length() == 0) {
            message = Language.MyLocalizedString(this.getActivity(), R.string.Please_input_the_monthly_payment);
        } else if (years.length() == 0) {
            message = Language.MyLocalizedString(this.getActivity(), R.string.Please_input_the_year);
        } else if (interestRate.length() == 0) {
            message = Language.MyLocalizedString(this.getActivity(), R.string.Please_input_the_interest_rate);
        }

        //check Incorrect Input EM
        if (Integer.parseInt(years) == -1) {
            message = Language.MyLocalizedString(this.getActivity(), R.string.Incorrect_Input_EM);
        }

        if (message.length() > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(Language.MyLocalizedString(this.getActivity(), R.string.Mortgage_Cal));
            alert.setMessage(message);
            alert.setPositiveButton(Language.MyLocalizedString(this.getActivity(), R.string.OK), null);
            alert.show();
        } else {
            // The detail screen gets price, loan percentage, years, rate and the two CNY strings
            // under the keys below; monthly payment, loan amount and down payment are not among
            // the extras.
            Intent intent = new Intent(getActivity(), MortCalExDetail.class);
            Bundle bundle = new Bundle();
            bundle.putString("price", price);
            bundle.putString("loan", loan);
            bundle.putString("years", years);
            bundle.putString("interestrate", interestRate);
            bundle.putString("exrateCNY", exrateCNY);
            bundle.putString("updateTimeCNY", updateTimeCNY);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Sums 1/(1+r)^k for k = 1 to the month count, the value today of a payment of 1 each month.
     * Dividing a loan by it gives the payment, and multiplying a payment by it gives the loan. At
     * r = 0 every term is 1, so the factor equals the month count, e.g. 300 for 25 years; 0 years
     * gives 0.
     */
    public double getInterestFactor(double years, double monthlyInterestRate) {
        double total = 0;
        double tmp = 1 + monthlyInterestRate;
        // The cast applies to years before the multiplication, so 25.9 years counts as 300 months,
        // not 310.
        int maxTime = (int) years * 12;
        double tmpTime = tmp;
        for (int i = 0; i < maxTime; i++) {
            total = total + 1 / tmpTime;
            tmpTime = tmpTime * tmp;
        }
        return total;
    }
}
