/*
 * A ViewPager that can have swiping turned off, ignores drags shorter than a set distance, and
 * reports drags past the first or last page to a listener. Touch handling also drives a pause
 * flag: a move during interception sets it, and a down, up or cancel clears it and wakes threads
 * waiting on mPauseWorkLock. Background work can therefore wait while the user drags. Page
 * animation speed can be scaled by replacing ViewPager's private scroller through reflection, done
 * the first time setScrollDurationFactor is called.
 */
package io.edo.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerPlus extends ViewPager {

    /**
     * When false, both touch methods return false, so the pager neither takes nor handles drags.
     */
    private boolean swipeable = true;
    /**
     * Drags of this many pixels or fewer are not intercepted; with zero, any nonzero horizontal
     * movement can be.
     */
    private int minSwipeDistance = 0;
    /**
     * X of the last down seen during interception. Each move is measured from it, not from the
     * previous move.
     */
    private float mTouchX;
    /**
     * These flags make each swipe-out callback fire once per stretch of qualifying moves. They are
     * cleared only by a move that no longer meets the condition, not by a new down.
     */
    boolean isSwipeOutAtStart = false;
    boolean isSwipeOutAtEnd = false;

    public interface OnSwipeListener {
        void onTouch(MotionEvent event);
        void onSwipeOutAtStart();
        void onSwipeOutAtEnd();
    }

    OnSwipeListener mListener;

    public ViewPagerPlus(Context context) {
        super(context);
    }

    public ViewPagerPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    public void setMinSwipeDistance(int minSwipeDistance) {
        this.minSwipeDistance = minSwipeDistance;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees every event that reaches this method, even when swiping is off.
        if (mListener != null) {
            mListener.onTouch(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setPauseWork(false);
        }
        try {
            // An IllegalArgumentException from ViewPager's touch handling is swallowed, and the
            // event is reported as not handled.
            return swipeable ? super.onTouchEvent(event) : false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeable) {
            // Called first on every event, so ViewPager keeps tracking the gesture even when its
            // answer is overridden below.
            boolean isSwiping = super.onInterceptTouchEvent(event);
            float x = event.getX();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Dragging pauses work; a new touch or the end of the gesture resumes it and
                    // wakes any thread waiting on mPauseWorkLock.
                    setPauseWork(false);
                    mTouchX = x;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setPauseWork(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    setPauseWork(true);

                    // CHECK FOR SCROLL OUT AT THE START AND THE END OF THE PAGER
                    if (mTouchX < x && getCurrentItem() == 0) { // LEFT SWIPE OUT (START)
                        // The finger moved right of the down point on the first page; the callback
                        // fires only on the first move that meets this.
                        if (!isSwipeOutAtStart && mListener!=null) {
                            mListener.onSwipeOutAtStart();
                        }
                        isSwipeOutAtStart = true;
                    } else {
                        isSwipeOutAtStart = false;
                    }
                    // On the last page, a drag left of the down point reports a swipe-out at the
                    // end. An adapter must be set, since getAdapter() is dereferenced here.
                    if (mTouchX > x && getCurrentItem() == getAdapter().getCount()-1) { // RIGHT SWIPE OUT (END)
                        if (!isSwipeOutAtEnd && mListener!=null) {
                            mListener.onSwipeOutAtEnd();
                        }
                        isSwipeOutAtEnd = true;
                    } else {
                        isSwipeOutAtEnd = false;
                    }

                    // MANAGE THE SWIPE DEPENDING ON THE MIN SWIPE DISTANCE
                    if (Math.abs(x - mTouchX) > minSwipeDistance) {
                        // For example, with minSwipeDistance 20 and a down at x=100, a move to
                        // x=115 returns false even if ViewPager would intercept, while a move to
                        // x=125 returns ViewPager's own answer.
                        return isSwiping;
                    } else {
                        return false;
                    }
            }
            return isSwiping;
        } else
            return false;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A TouchImageView is asked directly whether it can pan, with dx negated as ViewPager does
        // for canScrollHorizontally, so a zoomed image pans before the pager takes the drag.
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canScrollHorizontallyFroyo(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mListener = listener;
    }

    public boolean mPauseWork = false;
    public final Object mPauseWorkLock = new Object();

    /**
     * Clearing the flag calls notifyAll under the same lock, while setting it notifies no one.
     * Waiting threads should read mPauseWork while holding mPauseWorkLock.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    private ScrollerCustomDuration mScroller = null;

    private void initScrollerDuration() {
        try {
            // Depends on ViewPager's private fields mScroller and sInterpolator. Any failure is
            // ignored and leaves mScroller null, so the default scroller stays in place.
            Field viewpager = ViewPager.class.getDeclaredField("mScroller");
            viewpager.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // Reuses ViewPager's own interpolator, so only the duration differs from the default
            // animation.
            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));

            viewpager.set(this, mScroller);

        } catch (Exception e) {
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        // While reflection keeps failing, it is tried again on each call.
        if (mScroller == null) {
            initScrollerDuration();
        }
        if (mScroller != null) {
            mScroller.setScrollDurationFactor(scrollFactor);
        }
    }

    class ScrollerCustomDuration extends Scroller {

        /**
         * A factor of 1 leaves ViewPager's durations unchanged.
         */
        private double mScrollFactor = 1;

        public ScrollerCustomDuration(Context context) {
            super(context);
        }

        public ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @SuppressLint("NewApi")
        public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        /**
         * Set the factor by which the duration will change
         */
        public void setScrollDurationFactor(double scrollFactor) {
            mScrollFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // For example, a factor of 2 turns a 600 ms scroll into 1200 ms. The cast truncates,
            // so a factor of 0.5 on 333 ms gives 166 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
