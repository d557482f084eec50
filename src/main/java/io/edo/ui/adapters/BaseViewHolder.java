/*
 * ViewHolder base that requires each subclass to implement requestFocus for its own item view.
 */
package io.edo.ui.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View inflate) {
        super(inflate);
    }

    public abstract void requestFocus();
}
