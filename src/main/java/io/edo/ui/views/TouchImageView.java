/*
 * Keeps one Matrix as the only record of where the image is drawn. fitImage rebuilds it from the
 * drawable and view sizes, and gestures change it with postScale or postTranslate. After each
 * change, fixTranslation pulls it back so the image covers or is centred within the view. mZoom
 * tracks the scale relative to the fitted image apart from the matrix, so the two must change
 * together, and resetZoom refits whenever the content or the size changes.
 */
package io.edo.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose image can be zoomed with a pinch or a double tap and moved while zoomed. At
 * rest the image fits the view and is centred. A single tap still reaches the click listener.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Null while the superclass constructor runs, which may already set a drawable.
     */
    private Matrix mMatrix;
    /**
     * Reused for every Matrix.getValues call, so reading scale and translation allocates nothing
     * per touch event.
     */
    private float[] mValues;
    /**
     * Position of the last handled event, used to turn each move into a drag delta.
     */
    private PointF mLastTouch;

    /**
     * Zoom relative to the fitted image, from MIN_ZOOM to MAX_ZOOM.
     */
    private float mZoom = MIN_ZOOM;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        mValues = new float[9];
        mLastTouch = new PointF();
        // With the MATRIX scale type, the view draws with whatever setImageMatrix gives it and
        // does no scaling of its own.
        setScaleType(ScaleType.MATRIX);
        setClickable(true);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous onScale call, so zoomBy multiplies it
                // into mZoom while the pinch focus stays put on screen.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once a double tap is ruled out, so a double tap does not also click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // At zoom 1 the target is 2.5 and the factor is 2.5. At zoom 3.2 the target is 1
                // and the factor is 1/3.2, which returns the image to the fit.
                float target = mZoom > MIN_ZOOM ? MIN_ZOOM : DOUBLE_TAP_ZOOM;
                zoomBy(target / mZoom, e.getX(), e.getY());
                return true;
            }
        });

        // The view has no size yet here, so this call returns early; onSizeChanged does the first
        // real fit.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the fitting scale, so any zoom is dropped rather than carried over.
        resetZoom();
    }

    private void resetZoom() {
        mZoom = MIN_ZOOM;
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and always returning true keeps the rest of the gesture
        // coming to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // The image is dragged only by one finger outside a pinch and only while zoomed,
                // since at zoom 1 fixTranslation would centre it again.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && mZoom > MIN_ZOOM) {
                    mMatrix.postTranslate(event.getX() - mLastTouch.x, event.getY() - mLastTouch.y);
                    fixTranslation();
                    setImageMatrix(mMatrix);
                }
                // Updated even when nothing is dragged, so a drag that starts after a pinch begins
                // at the finger instead of jumping.
                mLastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Whether the zoomed image can move in the given direction: negative towards its left edge,
     * positive towards its right edge. A fitted image can't move at all.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        return canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // mMatrix is checked because the platform may ask before init has run.
        if (mMatrix == null || getDrawable() == null || mZoom <= MIN_ZOOM) {
            return false;
        }

        mMatrix.getValues(mValues);
        float transX = mValues[Matrix.MTRANS_X];
        float imageWidth = getDrawable().getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
        float viewWidth = getWidth();

        // The one-pixel tolerance absorbs float rounding. For example, an image 1080.4 px wide in
        // a 1080 px view reports that it cannot scroll.
        if (imageWidth <= viewWidth + 1) {
            return false;
        }
        if (direction < 0) {
            // A translation below -1 means the image's left edge is hidden past the view's left
            // side.
            return transX < -1;
        }
        return transX + imageWidth > viewWidth + 1;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The zoom is clamped first and then the factor is recomputed. For example, at zoom 3 with
        // factor 2 the new zoom is 4 and the factor becomes 4/3, so the matrix scale stays equal
        // to mZoom.
        float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom * factor));
        factor = newZoom / mZoom;
        mZoom = newZoom;

        mMatrix.postScale(factor, factor, focusX, focusY);
        // Scaling around the focus can pull an edge inside the view, so it is corrected before the
        // matrix is applied.
        fixTranslation();
        setImageMatrix(mMatrix);
    }

    /**
     * Scales the image to fit the view and centres it.
     */
    private void fitImage() {
        if (mMatrix == null) {
            return;
        }

        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        // Taking the smaller ratio fits both axes. A 1000x500 image in a 500x500 view gets
        // min(0.5, 1) = 0.5, which makes it 500x250, then it is moved down by 125.
        float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);

        mMatrix.reset();
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image edges from leaving the view: an image smaller than the view on one axis is
     * centred on that axis.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        mMatrix.getValues(mValues);
        float transX = mValues[Matrix.MTRANS_X];
        float transY = mValues[Matrix.MTRANS_Y];
        float imageWidth = drawable.getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
        float imageHeight = drawable.getIntrinsicHeight() * mValues[Matrix.MSCALE_Y];

        float fixX = getFixTranslation(transX, getWidth(), imageWidth);
        float fixY = getFixTranslation(transY, getHeight(), imageHeight);
        if (fixX != 0 || fixY != 0) {
            // postTranslate works in view pixels after the scale, so the fixes are plain pixel
            // offsets.
            mMatrix.postTranslate(fixX, fixY);
        }
    }

    private static float getFixTranslation(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            // For example, with a view of 1000, content of 600 and trans of 50, this returns 150,
            // and the content ends at 200.
            return (viewSize - contentSize) / 2f - trans;
        }
        // For example, with a view of 1000 and content of 1500, minTrans is -500. A trans of -600
        // gets +100 and a trans of 30 gets -30.
        float minTrans = viewSize - contentSize;
        if (trans < minTrans) {
            return minTrans - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        return 0;
    }
}
