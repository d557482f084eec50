/*
 * Base view holder whose subclasses must supply their own add and remove animations and report
 * completion through the given listener; the pre-animate hooks default to doing nothing.
 */
package io.edo.ui.adapters.itemanimator;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AnimateViewHolder extends RecyclerView.ViewHolder {
	public AnimateViewHolder(View itemView) {super(itemView);}

	public void preAnimateRemoveImpl() { }
	public void preAnimateAddImpl() { }

	public abstract void animateRemoveImpl(ViewPropertyAnimatorListener listener);
	public abstract void animateAddImpl(ViewPropertyAnimatorListener listener);
}
