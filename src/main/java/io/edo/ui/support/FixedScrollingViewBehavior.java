package io.edo.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

/**
 * Scrolling view behavior for a view placed below an {@link AppBarLayout}.
 * <p/>
 * <ol>
 * <li>Appropriately sets the height of the second view from the first AppBarLayout it depends on</li>
 * </ol>
 * <p/>
 */
public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

	public FixedScrollingViewBehavior() {

	}

	public FixedScrollingViewBehavior(final Context context, final AttributeSet attributeSet) {

		super(context, attributeSet);
	}

	@Override
	public boolean onMeasureChild(final CoordinatorLayout parent, final View child, final int parentWidthMeasureSpec, final int widthUsed, final int parentHeightMeasureSpec, final int heightUsed) {

		// You should only manage child views that are using MATCH_PARENT height logic
		// So if child isn't MATCH_PARENT we should NOT manage the child view measurements
		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {

			return false;// we can't do anything to properly support this child view
		}

		final List<View> dependencies = parent.getDependencies(child);
		// Returning false leaves measuring to CoordinatorLayout's default logic.
		if (dependencies.isEmpty()) {

			return false;
		}

		final AppBarLayout abl = findFirstAppBarLayout(dependencies);
		// Until the AppBarLayout is laid out, its measured height and scroll range are not usable,
		// so the default measure applies.
		if (abl != null && ViewCompat.isLaidOut(abl)) {

			if (ViewCompat.getFitsSystemWindows(abl)) {

				// Since the AppBarLayout fits system windows, the child view does too
				ViewCompat.setFitsSystemWindows(child, true);
			}

			// Exact height is parent height minus the bar's height, plus the bar's scroll range
			// capped to the space left. Example: parent 1920, bar 300, range 200, heightUsed 0
			// gives 1920 - 300 + 200 = 1820.
			final int totalScrollRange = abl.getTotalScrollRange();

			// measure the child with an exact height taken from the parent and the AppBarLayout
			parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, View.MeasureSpec.makeMeasureSpec(parent.getHeight() - abl.getMeasuredHeight() + Math.min(totalScrollRange, parent.getHeight() - heightUsed),
																																			 View.MeasureSpec.EXACTLY), heightUsed);
			// True tells CoordinatorLayout the child is already measured.
			return true;
		}
		return false;
	}

	/**
	 * Returns only the first AppBarLayout in list order, or null when there is none.
	 */
	private static AppBarLayout findFirstAppBarLayout(final List<View> views) {

		final int size = views.size();
		for (int i = 0; i < size; i++) {

			final View v = views.get(i);
			if (v instanceof AppBarLayout) {

				return (AppBarLayout) v;
			}
		}
		return null;
	}

}
