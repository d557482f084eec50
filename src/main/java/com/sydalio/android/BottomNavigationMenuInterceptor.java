/*
 * Hooks view inflation: after the rest of the chain has built a view, it checks whether the view
 * is a FrameLayout whose class ALInternal.matchesClassName pairs with "BottomNavigationView". If
 * so, it hands the resource id of the "menu" layout attribute, together with the view's Menu, to
 * Sydalio.localizeBottomNavigationMenu. The same InflateResult is returned on every path.
 */
package com.sydalio.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

public final class BottomNavigationMenuInterceptor implements Interceptor {
	
	private static boolean isBottomNavigationView(View view) {
		return view instanceof FrameLayout
				&& ALInternal.matchesClassName(view.getClass(), "BottomNavigationView");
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
        if (!isBottomNavigationView(view)) {
        	return result;
        }
        
        if (attrs != null) {
        	for (int attrIndex = 0 ; attrIndex < attrs.getAttributeCount() ; attrIndex++) {
        		String value = attrs.getAttributeValue(attrIndex);
        		String key = attrs.getAttributeName(attrIndex);
        		switch (key) {
				case "menu": {
					// the menu is read by reflection since the view class is only known by name
					try {
						Menu menu = (Menu) view.getClass().getMethod("getMenu").invoke(view);
						// Returns the default 0 when the attribute value is not a resource
						// reference.
						int resourceId = attrs.getAttributeResourceValue(attrIndex, 0);
						Sydalio.localizeBottomNavigationMenu(resourceId, menu);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				}
        	}
        }
        
        return result;
    }
}
