/*
 * Tests whether a point falls inside a view's bounds after shifting them by the view's current
 * translation.
 */
package io.edo.ui.support;

import android.view.View;

import androidx.core.view.ViewCompat;

public class ViewUtils {

	public static boolean hitTest(View child, int x, int y) {
		if (child == null) return false;
		// Adding 0.5 before the int cast rounds a positive translation to the nearest pixel. For
		// example, 2.6 becomes 3.
		final int tx = (int) (ViewCompat.getTranslationX(child) + 0.5f);
		final int ty = (int) (ViewCompat.getTranslationY(child) + 0.5f);
		final int left = child.getLeft() + tx;
		final int right = child.getRight() + tx;
		final int top = child.getTop() + ty;
		final int bottom = child.getBottom() + ty;

		// All four edges are inclusive. A null view is never hit.
		return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
	}
}
