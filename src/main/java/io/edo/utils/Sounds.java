/*
 * Builds an android.resource URI for a raw resource id in this app's package.
 */
package io.edo.utils;

import io.edo.edomobile.App;

public class Sounds {
    public static String getRawPath(int resId){
        return "android.resource://"+ App.getInstance().getPackageName()+"/" + resId;
    }
}
