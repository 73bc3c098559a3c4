/*
 * Restyles its RadioButton children as flat segments, once after inflation and again whenever the
 * checked button changes. Each button loses its radio circle, is centred, and gets a solid
 * background and text color picked by its checked state. The group keeps its own check listener on
 * the superclass and forwards events to the listener callers set.
 */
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
    /**
     * Four entries, in this order: checked background, checked text, unchecked background and
     * unchecked text.
     */
    private final int[] colors;

    private OnCheckedChangeListener onCheckedChangeListener;

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        // checked background and text, then unchecked background and text
        this(context, attrs, new int[]{0xFF2A6EBB, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF2A6EBB});
    }

    protected SegmentedRadioGroup(Context context, AttributeSet attrs, int[] colors) {
        super(context, attrs);
        this.colors = colors;
        init();
    }

    private void init() {
        // Registered on super so the override below can't replace it; a caller's listener is
        // stored separately and called after restyling.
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
        // Styles the buttons once after inflation, so a button checked in XML looks checked before
        // any change happens.
        updateButtons();
    }

    private void updateButtons() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children that aren't RadioButtons are left untouched.
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                boolean checked = button.isChecked();
                button.setButtonDrawable((Drawable) null);
                button.setGravity(Gravity.CENTER);
                button.setBackground(new ColorDrawable(checked ? colors[0] : colors[2]));
                button.setTextColor(checked ? colors[1] : colors[3]);
            }
        }
    }
}
