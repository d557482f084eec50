/*
 * Resets a view's alpha, scale, translation and rotation to their defaults and centers its pivot,
 * so a reused view starts from a neutral state.
 */
package io.edo.ui.adapters.itemanimator;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewHelper {
	public static void clear(View v) {
		ViewCompat.setAlpha(v, 1);
		ViewCompat.setScaleY(v, 1);
		ViewCompat.setScaleX(v, 1);
		ViewCompat.setTranslationY(v, 0);
		ViewCompat.setTranslationX(v, 0);
		ViewCompat.setRotation(v, 0);
		ViewCompat.setRotationY(v, 0);
		ViewCompat.setRotationX(v, 0);
		v.setPivotY(v.getMeasuredHeight() / 2);
		ViewCompat.setPivotX(v, v.getMeasuredWidth() / 2);
		// Also clears the interpolator on the view's shared animator.
		ViewCompat.animate(v).setInterpolator(null);
	}
}
