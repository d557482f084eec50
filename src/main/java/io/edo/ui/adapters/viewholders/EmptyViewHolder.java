/*
 * View holder that only wraps the given view, with no bound data or behavior.
 */
package io.edo.ui.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(View view) {
        super(view);
    }
}
