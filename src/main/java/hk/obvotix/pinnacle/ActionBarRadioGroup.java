package hk.obvotix.pinnacle;

import android.content.Context;
import android.util.AttributeSet;

/** RadioButtons shown as action-bar tabs: the checked one darker with white text. */
public class ActionBarRadioGroup extends SegmentedRadioGroup {

    public ActionBarRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs, new int[]{0xFF1D4F86, 0xFFFFFFFF, 0xFF3B78BE, 0xFFD6E4F5});
    }
}
