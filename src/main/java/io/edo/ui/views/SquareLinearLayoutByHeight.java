package io.edo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SquareLinearLayoutByHeight extends LinearLayout{
    public SquareLinearLayoutByHeight(Context context) {
        super(context);
    }

    public SquareLinearLayoutByHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayoutByHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with the spec of the smaller size in both directions. The view then takes the
        // smaller of the two given sizes as its side.
        int squareSpec = View.MeasureSpec.getSize(widthMeasureSpec) > View.MeasureSpec.getSize(heightMeasureSpec)
                ? heightMeasureSpec : widthMeasureSpec;
        super.onMeasure(squareSpec, squareSpec);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int size = 0;
        // With specs of 300×200 the result is 200×200. Spec modes are ignored; only the sizes are
        // used.
        if (widthSize > heightSize) {
            size = heightSize;
        } else {
            size = widthSize;
        }

        setMeasuredDimension(size, size);
    }
}
