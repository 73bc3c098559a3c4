/*
 * A ViewPager whose swiping can be turned off at run time. While the flag set by disableScroll is
 * on, both touch hooks turn the event down before the pager's paging logic sees it.
 */
package hk.obvotix.pinnacle;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CoustomViewPager extends ViewPager {
    private boolean scrollDisabled;

    public CoustomViewPager(Context context) {
        super(context);
    }

    public CoustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With true the pages no longer follow swipes; setCurrentItem still changes them. */
    public void disableScroll(boolean disable) {
        scrollDisabled = disable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollDisabled) {
            // Returning false keeps the pager from taking the gesture, so child views and parents
            // still get the touches.
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollDisabled) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
