/*
 * After the rest of the inflation chain creates a view, this handles only framework Toolbars on
 * API 21 and later. It walks the layout attributes whose raw value starts with "@" and sets the
 * title either directly from a title attribute or from the android:title item of a referenced
 * style. Both cases go through setToolbarTitle in attribute order, so a later match overrides an
 * earlier title.
 */
package com.sydalio.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toolbar;

import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

/**
 * Sets the title of a framework Toolbar from a string resource named in its layout attributes,
 * looked up through Sydalio.
 */
final class ToolbarTitleInterceptor implements Interceptor {

    private static void setToolbarTitle(View view, Context context, int titleIdentifier) {
        if (isToolbar(view)) {
            ((Toolbar) view).setTitle(Sydalio.getStringNoDefaultValue(context, titleIdentifier));
        }
    }


    /**
     * android.widget.Toolbar exists only from Lollipop onward, so the version test comes before
     * the instanceof check.
     */
    private static boolean isToolbar(View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && view instanceof Toolbar;
    }


    private static boolean isDisabled() {
        return BuildConfig.DEBUG;
    }


    @Override
    public final InflateResult intercept(Chain chain) {
        InflateResult result = chain.proceed(chain.request());
        View view = result.view();
        AttributeSet attrs = result.attrs();
        Context context = result.context();
        if (view == null) {
            return result;
        }
        if (!isToolbar(view)) {
            return result;
        }

        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String attrValue = attrs.getAttributeValue(i);
                if (attrValue != null) {
                    // only resource references are localized
                    if (attrValue.startsWith("@")) {
                        String key = attrs.getAttributeName(i);
                        switch (key) {
                            case "android:title":
                            case "app:title":
                            case "title":
                                setToolbarTitle(view, context, attrs.getAttributeResourceValue(i, 0));
                                break;

                            case "style":
                                int[] themeTitle = new int[] { android.R.attr.title };
                                // Reads android:title from the style resource itself.
                                // getResourceId returns -1 when the style has no such item, so the
                                // titleId > 0 test skips that case.
                                TypedArray array = context.obtainStyledAttributes(attrs.getAttributeResourceValue(i, 0), themeTitle);
                                int titleId = array.getResourceId(0, -1);
                                if (titleId > 0) {
                                    setToolbarTitle(view, context, titleId);
                                }
                                // A TypedArray must be recycled after reading so it can be reused.
                                array.recycle();
                                break;
                        }
                    }
                }
            }
        }

        return result;
    }

}
