package io.edo.ui.adapters;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.edo.ui.utils.eLog;

/**
 * A LinearLayoutManager that survives the IndexOutOfBoundsException RecyclerView throws when an
 * adapter's data changed without a matching notification ("Inconsistency detected"). That layout
 * pass is skipped and logged; the next notification lays the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            eLog.e("WrapContentLinearLayoutManager", "Inconsistency in the adapter's data: " + e.getMessage());
        }
    }
}
