// Stand-in for oxo PullBackLayout (not served by any registry here): a FrameLayout whose child can be dragged down, reporting pull start, progress, cancel and complete.
package ooo.oxo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * The first child follows a downward drag; upward drags are left to the content. Released past a
 * third of the layout's height, or flung down, the pull completes and the child stays where it is;
 * otherwise the pull is cancelled and the child slides back. Progress is the distance pulled over
 * the layout's height, from 0 to 1.
 */
public class PullBackLayout extends FrameLayout {

    public interface Callback {

        void onPullStart();

        void onPull(float progress);

        void onPullCancel();

        void onPullComplete();
    }

    private final ViewDragHelper dragger;
    private final int minimumFlingVelocity;
    private Callback callback;
    private int originalTop;
    private boolean pulling;

    public PullBackLayout(Context context) {
        this(context, null);
    }

    public PullBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullBackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragger = ViewDragHelper.create(this, 1f / 8f, new DragCallback());
        minimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!pulling && getChildCount() > 0)
            originalTop = getChildAt(0).getTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragger.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragger.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragger.continueSettling(true))
            postInvalidateOnAnimation();
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return getChildCount() > 0 && child == getChildAt(0);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(originalTop, top);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        @Override
        public void onViewCaptured(View child, int activePointerId) {
            if (!pulling) {
                pulling = true;
                if (callback != null)
                    callback.onPullStart();
            }
        }

        @Override
        public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
            if (callback != null && getHeight() > 0)
                callback.onPull(Math.min(1f, Math.max(0f, (top - originalTop) / (float) getHeight())));
        }

        @Override
        public void onViewReleased(View child, float xVelocity, float yVelocity) {
            int pulled = child.getTop() - originalTop;
            boolean complete = pulled > getHeight() / 3 || (pulled > 0 && yVelocity > minimumFlingVelocity);
            if (complete) {
                if (callback != null)
                    callback.onPullComplete();
            }
            else {
                if (callback != null)
                    callback.onPullCancel();
                if (dragger.settleCapturedViewAt(child.getLeft(), originalTop))
                    postInvalidateOnAnimation();
            }
            pulling = false;
        }
    }
}
