/*
 * Computes integer target sizes for images. One method fits a source inside maximum bounds after
 * enlarging very small sources up to a minimum side. The other fixes the width and derives a
 * clamped height. Both results are truncated toward zero by int casts.
 */
package io.edo.utils;

public class MathUtils {
    public static Size scaleWithBounds(float sourceWidth, float sourceHeight, float maxWidth, float maxHeight, int minWidth) {

        float scaleRatio;

        // Enlarges only when both sides are at most minWidth, scaling by the longer side. A single
        // zero side becomes 1 so the division works, and 50x100 with minWidth 200 scales by 2 to
        // 100x200.
        if (minWidth > 0 && sourceWidth <= minWidth && sourceHeight <= minWidth ) {
            // original image is smaller than minWidth, scale it;
            if (sourceWidth == 0 && sourceHeight == 0) {
                sourceWidth = minWidth;
                sourceHeight = minWidth;
            } else {
                if (sourceWidth == 0) {
                    sourceWidth = 1;
                } else if (sourceHeight == 0) {
                    sourceHeight = 1;
                }
                if (sourceWidth <= sourceHeight) {
                    scaleRatio = minWidth / sourceHeight;
                } else {
                    scaleRatio = minWidth / sourceWidth;
                }
                sourceWidth = (int) (sourceWidth * scaleRatio);
                sourceHeight = (int) (sourceHeight * scaleRatio);
            }
        }
        // Wide or square sources over maxWidth shrink by width; otherwise height is tested, so
        // 800x600 in 400x400 becomes 400x300.
        if (sourceWidth >= sourceHeight && sourceWidth > maxWidth) {
            scaleRatio = maxWidth / sourceWidth;
        } else if (sourceHeight > maxHeight) {
            scaleRatio = maxHeight / sourceHeight;
        } else {
            scaleRatio = 1;
        }

        return new Size((int) (sourceWidth * scaleRatio), (int) (sourceHeight * scaleRatio));
    }

    public static Size forceWidth(float sourceWidth, float sourceHeight, float newWidth, float maxHight, int minHeight){
        if(sourceWidth == 0) {
            sourceWidth = newWidth;
        }
        if(sourceHeight == 0){
            sourceHeight = minHeight;
        }
        // Keeps the aspect ratio, then clamps to the bounds: 200x100 at newWidth 400 gives height
        // 200. A zero width was replaced by newWidth, so the height stays sourceHeight.
        float height = sourceHeight*newWidth/sourceWidth;
        if(height>maxHight){
            height = maxHight;
        }else if(height<minHeight){
            height = minHeight;
        }
        return new Size((int) newWidth, (int) height);
    }

    public static class Size {
        public int width;
        public int height;
        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
