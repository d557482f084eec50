package io.edo.ui.adapters.itemanimator;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Items come in from the left while fading in, and leave to the left while fading out, over a
 * quarter of the root view's width.
 */
public class FadeInLeftAnimator extends BaseItemAnimator {

    public FadeInLeftAnimator() {
    }

    @Override
    protected void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView)
                .translationX(-holder.itemView.getRootView().getWidth() * 0.25f)
                .alpha(0)
                .setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultRemoveVpaListener(holder))
                .start();
    }

    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        // For example, a 1080px root gives a start 270px to the left.
        holder.itemView.setTranslationX(-holder.itemView.getRootView().getWidth() * 0.25f);
        holder.itemView.setAlpha(0);
    }

    @Override
    protected void animateAddImpl(final RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView)
                .translationX(0)
                .alpha(1)
                .setDuration(getAddDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultAddVpaListener(holder))
                .start();
    }
}
