package hk.obvotix.pinnacle;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** A row of RadioButtons shown as segments: the checked one filled, the others plain. */
public class SegmentedRadioGroup extends RadioGroup {
    private static final int COLOR_SELECTED_BACKGROUND = 0xFF2A6EBB;
    private static final int COLOR_SELECTED_TEXT = 0xFFFFFFFF;
    private static final int COLOR_NORMAL_BACKGROUND = 0xFFFFFFFF;
    private static final int COLOR_NORMAL_TEXT = 0xFF2A6EBB;

    private OnCheckedChangeListener onCheckedChangeListener;

    public SegmentedRadioGroup(Context context) {
        super(context);
        init();
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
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
