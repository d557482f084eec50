/*
 * A ScrollView whose scrolling can be turned off at runtime through one flag. When the flag is
 * false, onInterceptTouchEvent refuses every event, so children keep all touches. A down event is
 * also left unconsumed, so the view never starts its own drag. When the flag is true, every event
 * goes to ScrollView unchanged.
 */
package io.edo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewLockable extends ScrollView {
    public ScrollViewLockable(Context context) {
        super(context);
    }

    public ScrollViewLockable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewLockable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean mScrollable = true;

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (mScrollable) return super.onTouchEvent(ev);
                // Returning false on the down means no later events of this gesture are delivered
                // here.
                return false;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Checked before the superclass runs, so ScrollView never starts tracking a drag while
        // locked.
        if (!mScrollable) return false;
        return super.onInterceptTouchEvent(ev);
    }
}
