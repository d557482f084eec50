/*
 * Looks up dimension and integer resources by id, or by name through getIdentifier, on the App
 * instance. It also converts between pixels and dp using densityDpi/160. For example, at 320 dpi
 * the factor is 2, so 10 dp is 20 px.
 */
package io.edo.utils;

import io.edo.edomobile.App;

public class Dimensions {

    public static float getDP(String nameResource){
        // An unknown name resolves to 0, and the lookup then throws Resources.NotFoundException.
        return getDP(App.getInstance().getResources().getIdentifier(nameResource, "dimen", App.getInstance().getPackageName()));
    }

    public static float getDP(int res){
        // getDimension returns the value already converted to pixels, as a float.
        return App.getInstance().getResources().getDimension(res);
    }

    public static float convertPixelSizeToDp(int pixels) {
        float density = App.getInstance().getResources().getDisplayMetrics().densityDpi / 160f;
        return pixels / density;
    }

    public static int getPixelSize(String name){
        return getPixelSize(App.getInstance().getResources().getIdentifier(name, "dimen", App.getInstance().getPackageName()));
    }

    public static int getPixelSize(int resource){
        // getDimensionPixelSize rounds to whole pixels, keeping any nonzero size at least 1.
        return App.getInstance().getResources().getDimensionPixelSize(resource);
    }

    public static int getInteger(String name){
        return getInteger(App.getInstance().getResources().getIdentifier(name, "integer", App.getInstance().getPackageName()));
    }

    public static int getInteger(int resource){
        return App.getInstance().getResources().getInteger(resource);
    }

    public static float convertDpToPixelSize(float dp) {
        float density = App.getInstance().getResources().getDisplayMetrics().densityDpi / 160f;
        return dp * density;
    }

}
