// Stand-in for rarepebble ColorPickerView (not served by any registry here): a saturation/value square and hue bar (alpha bar optional) to pick a colour, telling its observers.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Touching the square sets saturation (across) and value (down), the hue bar sets the hue, and the
 * alpha bar, when shown, the opacity. Every change, also one made with setCurrentColor, goes to the
 * observers at once.
 */
public class ColorPickerView extends View {

    private static final int[] HUES = {
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };
    private static final int SV = 1, HUE = 2, ALPHA = 3;

    private final ObservableColor observableColor = new ObservableColor(Color.WHITE);
    private final float[] hsv = { 0, 0, 1 };
    private int alpha = 0xff;
    private boolean alphaShown = true;
    private boolean hexShown = true;
    private int dragging;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addColorObserver(ColorObserver observer) {
        observableColor.addObserver(observer);
    }

    public int getColor() {
        return observableColor.getColor();
    }

    public void setCurrentColor(int color) {
        float[] values = new ObservableColor(color).getHsv();
        // A grey keeps the hue already picked, as the square then does not show it.
        if (values[1] > 0 && values[2] > 0)
            hsv[0] = values[0];
        hsv[1] = values[1];
        hsv[2] = values[2];
        alpha = Color.alpha(color);
        observableColor.updateColor(color);
        invalidate();
    }

    public void showAlpha(boolean show) {
        alphaShown = show;
        if (!show && alpha != 0xff) {
            alpha = 0xff;
            observableColor.updateColor(observableColor.getColor() | 0xff000000);
        }
        requestLayout();
        invalidate();
    }

    public void showHex(boolean show) {
        hexShown = show;
        requestLayout();
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float hexHeight() {
        return hexShown ? dp(32) : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) dp(280), widthMeasureSpec);
        int bars = (int) (dp(40) * (alphaShown ? 2 : 1) + hexHeight());
        setMeasuredDimension(width, resolveSize(width * 3 / 4 + bars, heightMeasureSpec));
    }

    private void layoutRects() {
        float gap = dp(8), bar = dp(32);
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - hexHeight();
        if (alphaShown) {
            alphaRect.set(left, bottom - bar, right, bottom);
            bottom -= bar + gap;
        }
        else
            alphaRect.setEmpty();
        hueRect.set(left, bottom - bar, right, bottom);
        svRect.set(left, getPaddingTop(), right, Math.max(getPaddingTop(), bottom - bar - gap));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutRects();
        int pureHue = ObservableColor.hsvToColor(0xff, hsv[0], 1, 1);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, paint);
        paint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, paint);
        paint.setShader(new LinearGradient(hueRect.left, 0, hueRect.right, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        int opaque = observableColor.getColor() | 0xff000000;
        if (alphaShown) {
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
        }
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(svRect.left + hsv[1] * svRect.width(), svRect.top + (1 - hsv[2]) * svRect.height(), dp(8), paint);
        paint.setColor(Color.BLACK);
        float hueX = hueRect.left + hsv[0] / 360f * hueRect.width();
        canvas.drawRect(hueX - dp(2), hueRect.top, hueX + dp(2), hueRect.bottom, paint);
        if (alphaShown) {
            float alphaX = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(alphaX - dp(2), alphaRect.top, alphaX + dp(2), alphaRect.bottom, paint);
        }

        // The hex value is only drawn here as text and cannot be typed in, unlike the library's
        // picker, whose hex field is an editable text box that sets the colour.
        if (hexShown) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(18));
            paint.setTextAlign(Paint.Align.CENTER);
            String hex = alphaShown
                    ? String.format(Locale.US, "#%08X", observableColor.getColor())
                    : String.format(Locale.US, "#%06X", observableColor.getColor() & 0xffffff);
            canvas.drawText(hex, getWidth() / 2f, getHeight() - getPaddingBottom() - dp(8), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                layoutRects();
                dragging = svRect.contains(x, y) ? SV : hueRect.contains(x, y) ? HUE : alphaRect.contains(x, y) ? ALPHA : 0;
                if (dragging == 0)
                    return false;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touch itself picks
            case MotionEvent.ACTION_MOVE:
                pick(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private static float fraction(float position, float start, float length) {
        return length <= 0 ? 0 : Math.max(0, Math.min(1, (position - start) / length));
    }

    private void pick(float x, float y) {
        if (dragging == SV) {
            hsv[1] = fraction(x, svRect.left, svRect.width());
            hsv[2] = 1 - fraction(y, svRect.top, svRect.height());
        }
        else if (dragging == HUE)
            hsv[0] = Math.min(359.9f, 360 * fraction(x, hueRect.left, hueRect.width()));
        else if (dragging == ALPHA)
            alpha = Math.round(255 * fraction(x, alphaRect.left, alphaRect.width()));
        else
            return;
        observableColor.updateColor(ObservableColor.hsvToColor(alpha, hsv[0], hsv[1], hsv[2]));
        invalidate();
    }
}
