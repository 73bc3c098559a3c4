/*
 * Inflates the mortcalex layout and manages a panel that spells an amount in English or Chinese
 * words. The panel appears only when onMeasure judges the soft keyboard open and a caller has
 * enabled it with showWordAmount. The keyboardShown, isWordAmount and wordAmountShown flags
 * together decide its visibility. Tapping the panel flips between English and Chinese and redraws
 * the last amount.
 */
package hk.obvotix.pinnacle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class MortCalExLayout extends LinearLayout {
    private Context contextThis;
    private EditText editAmount;
    /**
     * The last amount drawn, kept so that a language tap can redraw it without rereading the
     * field.
     */
    private double lastAmount;
    private int screenHeight;
    private float density;
    private boolean keyboardShown;
    private View viewWordAmount;
    private TextView textWordAmount;
    private boolean isWordAmount;
    private boolean isChiWordAmount;
    private boolean wordAmountShown;

    public MortCalExLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mortcalex, this);
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        density = context.getResources().getDisplayMetrics().density;
        contextThis = context;

        viewWordAmount = findViewById(R.id.layoutWordAmount);
        textWordAmount = (TextView)findViewById(R.id.textWordAmount);

        viewWordAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isChiWordAmount = !isChiWordAmount;
                updateWordAmount(lastAmount);
            }
        });
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int newHeight = MeasureSpec.getSize(heightMeasureSpec);

    	// A height shortfall of over 250 dp is taken as an open keyboard. With a 1920 px screen,
    	// density 3 and 1000 px offered, (1920-1000)/3 is about 307 dp, which counts as shown.
    	// This check runs on every measure pass.
    	if (((screenHeight - newHeight) / density) > 250) {
    		//keyboard show
   			onKeyboardShow();
   		} else {
   			//keyboard hidden
           	onKeyboardHidden();
   		}
    		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public void onKeyboardShow() {
    	keyboardShown = true;
        setWordAmount();
    }

    public void onKeyboardHidden() {
    	keyboardShown = false;
    	hideWordAmount();
    }

    public void showWordAmount(EditText amount) {
        isWordAmount = true;
        editAmount = amount;
        double dAmount = 0;

        try {
            // Commas are stripped so that "1,200,000" parses as 1200000; empty or unparseable text
            // becomes 0.
            dAmount = Double.parseDouble(editAmount.getText().toString().replaceAll(",", ""));
        } catch (NumberFormatException e) {
            dAmount = 0;
        }
        updateWordAmount(dAmount);
        setWordAmount();
    }

    public void setWordAmount() {
        // The wordAmountShown check keeps repeated measure passes from setting the visibility
        // again.
        if (keyboardShown && isWordAmount && !wordAmountShown) {
            wordAmountShown = true;
            viewWordAmount.setVisibility(View.VISIBLE);
        }
    }

    public void hideWordAmount() {
        if (wordAmountShown) {
            wordAmountShown = false;
            viewWordAmount.setVisibility(View.GONE);
        }
    }

    public void disableWordAmount() {
        isWordAmount = false;
        hideWordAmount();
    }

    public void updateWordAmount (double amount) {
        lastAmount = amount;
        String strWordAmount = "";

        if (isChiWordAmount) {
            // Simplified characters are used only when the app locale equals Locale.CHINA;
            // traditional characters are used otherwise.
            strWordAmount = NumberToChiWord.convert(amount, Language.getLocale(contextThis).equals(Locale.CHINA));
        } else {
            strWordAmount = NumberToEngWord.convert(amount);
        }

        textWordAmount.setText(strWordAmount);
    }
}
