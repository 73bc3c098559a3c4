package hk.obvotix.pinnacle;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** RadioButtons shown as action-bar tabs: the checked one darker with white text. */
public class ActionBarRadioGroup extends RadioGroup {
    private static final int COLOR_SELECTED_BACKGROUND = 0xFF1D4F86;
    private static final int COLOR_SELECTED_TEXT = 0xFFFFFFFF;
    private static final int COLOR_NORMAL_BACKGROUND = 0xFF3B78BE;
    private static final int COLOR_NORMAL_TEXT = 0xFFD6E4F5;

    private OnCheckedChangeListener onCheckedChangeListener;

    public ActionBarRadioGroup(Context context) {
        super(context);
        init();
    }

    public ActionBarRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateButtons();
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(group, checkedId);
                }
            }
        });
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateButtons();
    }

    private void updateButtons() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                boolean checked = button.isChecked();
                button.setButtonDrawable((Drawable) null);
                button.setGravity(Gravity.CENTER);
                button.setBackground(new ColorDrawable(checked ? COLOR_SELECTED_BACKGROUND : COLOR_NORMAL_BACKGROUND));
                button.setTextColor(checked ? COLOR_SELECTED_TEXT : COLOR_NORMAL_TEXT);
            }
        }
    }
}
