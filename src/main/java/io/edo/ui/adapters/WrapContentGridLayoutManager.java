package io.edo.ui.adapters;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.edo.ui.utils.eLog;

/**
 * A GridLayoutManager that survives the IndexOutOfBoundsException RecyclerView throws when an
 * adapter's data changed without a matching notification ("Inconsistency detected"). That layout
 * pass is skipped and logged; the next notification lays the grid out again.
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            eLog.e("WrapContentGridLayoutManager", "Inconsistency in the adapter's data: " + e.getMessage());
        }
    }
}
