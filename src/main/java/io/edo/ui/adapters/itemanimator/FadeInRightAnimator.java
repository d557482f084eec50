/*
 * Item animator that slides removed items right by a quarter of the root view's width while fading
 * them out, and brings added items back from that offset while fading them in.
 */
package io.edo.ui.adapters.itemanimator;

import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public class FadeInRightAnimator extends BaseItemAnimator {
	public FadeInRightAnimator() {}
	public FadeInRightAnimator(Interpolator interpolator) {this.mInterpolator = interpolator;}
	
	@Override protected void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
		// For a root view 1080 px wide, the item moves 270 px right while it fades to transparent.
		ViewCompat.animate(holder.itemView)
		.translationX(holder.itemView.getRootView().getWidth() * 0.25f)
		.alpha(0)
		.setDuration(getRemoveDuration())
		.setInterpolator(mInterpolator)
		.setListener(new DefaultRemoveVpaListener(holder))
		.start();
	}

	/**
	 * Puts the item at the removal offset and makes it fully transparent, so the add animation
	 * starts where a removal ends.
	 */
	@Override protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
		ViewCompat.setTranslationX(holder.itemView, holder.itemView.getRootView().getWidth() * 0.25f);
		ViewCompat.setAlpha(holder.itemView, 0);
	}

	@Override protected void animateAddImpl(final RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView)
		.translationX(0)
		.alpha(1)
		.setDuration(getAddDuration())
		.setInterpolator(mInterpolator)
		.setListener(new DefaultAddVpaListener(holder))
		.start();
	}
}
