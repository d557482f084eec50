/*
 * Starts activities, attaching a shared-element or clip-reveal transition when started from an
 * Activity on Lollipop or later with something to animate from. From an Activity without that, the
 * start suppresses the default window animation. Any other context gets a plain start.
 */
package io.edo.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import io.edo.utils.AndroidOS;

public class Activities {

	public static void startActivityWithSceneTransition(Context context, Intent intent, Pair... sharedElements)
	{
		// The first else pairs with the Lollipop check and the second with the Activity check, so
		// overridePendingTransition is only ever called on an Activity.
		if (context instanceof Activity)
			if (AndroidOS.hasLollipop() && sharedElements != null && sharedElements.length > 0)
				context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context,
						sharedElements).toBundle());
			else {
				// Passing 0, 0 right after starting removes the default enter and exit animations.
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(0, 0);
			}
		else
			context.startActivity(intent);
	}

	public static void startActivityWithClipRevealTransition(Context context, Intent intent, @Nullable View fromView)
	{
		// The reveal grows from the view's top-left corner across its full measured size, so the
		// view should already be measured.
		if (context instanceof Activity)
			if (AndroidOS.hasLollipop() && fromView != null)
				context.startActivity(intent, ActivityOptionsCompat.makeClipRevealAnimation(fromView, 0, 0, fromView.getMeasuredWidth(), fromView.getMeasuredHeight()).toBundle());
			else {
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(0, 0);
			}
		else
			context.startActivity(intent);
	}
}
