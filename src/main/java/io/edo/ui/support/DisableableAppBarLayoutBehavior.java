/*
 * Lets the app bar's reaction to nested scrolling be switched off. A flag gates whether the
 * standard AppBarLayout behavior may start handling a nested scroll.
 */
package io.edo.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class DisableableAppBarLayoutBehavior extends AppBarLayout.Behavior{

	/**
	 * Defaults to false, so every nested scroll is refused until setEnabled(true) is called.
	 */
	private boolean mEnabled;

	public DisableableAppBarLayoutBehavior() {
	}

	public DisableableAppBarLayoutBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes) {
		return mEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
	}

	public boolean isEnabled() {
		return mEnabled;
	}
}
