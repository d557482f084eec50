package io.edo.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import io.edo.edomobile.App;

/**
 * Drawables and bitmaps from resources, plain or coloured, through the application context.
 */
public class Images {

    public interface ImageLoadingListener<T> {
        void onImageLoaded(T image);
    }

    /**
     * A mutated copy, so tinting it leaves other users of the resource alone.
     */
    public static Drawable getDrawable(@DrawableRes int resId) {
        return ContextCompat.getDrawable(App.getInstance(), resId).mutate();
    }

    public static Drawable getDrawable(Bitmap bitmap) {
        return new BitmapDrawable(App.getInstance().getResources(), bitmap);
    }

    public static Drawable getColoredDrawable(@DrawableRes int resId, @ColorInt int color) {
        Drawable drawable = getDrawable(resId);
        setTint(drawable, color);
        return drawable;
    }

    public static Bitmap getBitmap(Drawable drawable) {
        return ImageUtils.drawableToBitmap(drawable);
    }

    public static Bitmap getColoredBitmap(@DrawableRes int resId, @ColorInt int color) {
        Drawable drawable = getColoredDrawable(resId, color);
        if (!(drawable instanceof BitmapDrawable)) {
            return getBitmap(drawable);
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Paints the drawable in place in color, keeping its shape (alpha).
     */
    public static void setTint(Drawable drawable, @ColorInt int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A filled circle of the given diameter, ringed by a stroke when strokeWidth is above 0, at
     * the centre of a width x height bitmap; -1 for width or height means the diameter.
     */
    public static Bitmap getCircularColoredBitmap(int diameter, @ColorInt int color, int strokeWidth, @ColorInt int strokeColor, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width > 0 ? width : diameter, height > 0 ? height : diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = diameter / 2f;
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
        if (strokeWidth > 0) {
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius - strokeWidth / 2f, paint);
        }
        return bitmap;
    }

    /**
     * A round button face: a circle of color twice iconSize across with the icon, iconSize square,
     * in its centre.
     */
    public static Drawable makeDrawableFab(Drawable icon, int iconSize, @ColorInt int color) {
        Bitmap bitmap = getCircularColoredBitmap(iconSize * 2, color, -1, -1, -1, -1);
        icon.setBounds(iconSize / 2, iconSize / 2, iconSize / 2 + iconSize, iconSize / 2 + iconSize);
        icon.draw(new Canvas(bitmap));
        return getDrawable(bitmap);
    }

    public static Drawable makeDrawableFab(@DrawableRes int iconRes, int iconSize, @ColorInt int color) {
        return makeDrawableFab(getDrawable(iconRes), iconSize, color);
    }
}
