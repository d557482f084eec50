/*
 * An ImageView that scales its drawable to fit inside the view with its aspect ratio kept, then
 * moves it down so it sits on the bottom edge instead of the centre. init switches to matrix
 * scaling, and onSizeChanged rebuilds the matrix each time the view is resized.
 */
package io.edo.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitBottomImageView extends ImageView {
    public FitBottomImageView(Context context){
        super(context);
        init();
    }

    public FitBottomImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public FitBottomImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    public void init(){
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        Drawable d = getDrawable();

        // With no drawable, the matrix is left unchanged; a drawable set later is not
        // bottom-aligned until the size changes again.
        if(d != null){
            int dw = d.getIntrinsicWidth(); int dh = d.getIntrinsicHeight();

            Matrix m = new Matrix();
            RectF src = new RectF(0.0f, 0.0f, dw, dh);
            RectF dst = new RectF(0.0f, 0.0f, w, (float)h);

            // CENTER keeps the aspect ratio and centres the image. For example, a 100x50 image in
            // a 200x400 view scales by 2 to 200x100 and sits at y 150 to 250.
            m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

            // shift the scaled image so its bottom edge meets the view's bottom
            float[] values = { 0.0f, dh };
            // Mapping (0, dh) gives the scaled bottom edge, 250 in that example, so the
            // translation of 400-250 = 150 moves the image to y 250 to 400.
            m.mapPoints(values);
            m.postTranslate(0, (float)h - values[1]);

            setImageMatrix(m);
        }
    }
}
