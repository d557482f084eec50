/*
 * A LinearLayout that sizes itself square from its width: the width spec is passed for both
 * dimensions, so the height gets the width's size and mode and the given height spec is ignored.
 */
package io.edo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayoutByWidth extends LinearLayout{
    public SquareLinearLayoutByWidth(Context context) {
        super(context);
    }

    public SquareLinearLayoutByWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayoutByWidth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
