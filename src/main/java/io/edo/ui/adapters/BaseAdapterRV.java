/*
 * Generic RecyclerView adapter base that keeps its own ArrayList of items and leaves view
 * inflation and binding to subclasses through getLayoutRes, getViewHolder and the three-argument
 * onBindViewHolder. Every mutator edits mItems first and then calls one of the notify...ing
 * methods. Those methods post the matching RecyclerView notification to the attached RecyclerView,
 * or refresh everything at once when none is attached. Each of them then calls
 * checkListItemChanged, which reports the item count to the list-state listener only when it
 * differs from the last count seen. Selection is a single stored index, and startResultsObserver
 * and stopResultsObserver are hooks that subclasses extend.
 */
package io.edo.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.edo.utils.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Use Notify methods to refresh items on adapter
 */
public abstract class BaseAdapterRV<Item, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read at bind time: only holders bound while this is non-null get click and long-click
     * handlers.
     */
    public OnItemClickListener<Item, VH> mOnItemClickListener;
    private OnListStateChangedListener mOnListStateChangedListener;
    /**
     * Single selected position; it is -1 initially, which matches no adapter position.
     */
    private int mSelectedIndex = -1;

    /**
     * Backing list for every position lookup; mutators change it directly and then notify.
     */
    public List<Item> mItems = new ArrayList<>();
    private RecyclerView mRecyclerView;

    /**
     * Copies the given items without notifying, and a null list leaves the adapter empty. The
     * RecyclerView is stored before setItems runs so that later notifications can be posted to it.
     */
    public BaseAdapterRV(RecyclerView recyclerView, List<Item> items) {
        this.mRecyclerView = recyclerView;
        setItems(items, false);
    }

    /**
     * Same as the two-argument constructor, then sets the selection directly, so no refresh is
     * triggered for it.
     */
    public BaseAdapterRV(RecyclerView recyclerView, List<Item> items, int selected) {
        this(recyclerView, items);
        mSelectedIndex = selected;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to parent, since RecyclerView attaches item views itself, and
        // hands the view to the subclass's holder factory.
        return getViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(viewType), parent, false), viewType);
    }

    public abstract VH getViewHolder(View view, int viewType);

    public abstract int getLayoutRes(int viewType);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Item item = getItem(position);
        // The click callbacks read the holder's current adapter position and its item at click
        // time.
        onBindViewHolder((VH) holder, item, position);
        // Handlers are attached only when a listener exists at bind time; a listener set later
        // takes effect as holders are rebound.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    // A holder that is being removed or is not yet laid out reports NO_POSITION,
                    // so the click is dropped; the long click returns false so that it is not
                    // consumed.
                    if (pos == RecyclerView.NO_POSITION) return;
                    mOnItemClickListener.onItemClick((VH) holder, getItem(pos), pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return false;
                    return mOnItemClickListener.onItemLongClick((VH) holder, getItem(pos), pos);
                }
            });
        }
    }

    public abstract void onBindViewHolder(VH holder, Item item, int position);

    @Override
    public int getItemViewType(int position) {
        return getViewType(position, getItem(position));
    }

    /**
     * The default delegates to RecyclerView.Adapter, which returns 0, so all rows share one view
     * type unless a subclass overrides this with the item in hand.
     */
    public int getViewType(int position, Item item) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return Lists.size(mItems) > 0 ? mItems.size() : 0;
    }

    public Item getItem(int position) {
        // Returns null instead of reading past the end, e.g. position 3 on a 3-item list; a
        // negative position still reaches mItems.get.
        return Lists.size(mItems) > position ? mItems.get(position) : null;
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanging();
    }

    public void addAll(List<Item> list) {
        mItems.addAll(list);
        notifyDataSetChanging();
    }

    public void setAll(List<Item> list) {
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanging();
    }

    public void add(Item item, boolean visualize) {
        // Inserts at the front, position 0, not at the end.
        add(0, item, visualize);
    }

    public void add(int position, Item item, boolean visualize) {
        mItems.add(position, item);
        // visualize chooses an animated single-item insert over a full refresh.
        if (visualize) {
            notifyItemInserting(position);
        } else {
            notifyDataSetChanging();
        }
    }

    public void update(Item item) {
        // indexOf matches by equals, so the first equal element is replaced by the given instance;
        // with no match, nothing changes and nothing is notified.
        int index = mItems.indexOf(item);
        if (index >= 0) {
            mItems.set(index, item);
            notifyDataSetChanging();
        }
    }

    public void update(int index, Item item) {
        mItems.set(index, item);
        notifyDataSetChanging();
    }

    public void remove(Item item) {
        // indexOf yields -1 for an absent item, which remove(int) ignores.
        remove(mItems.indexOf(item));
    }

    public void remove(int position) {
        if (position >= 0) {
            // The list shrinks immediately, while the RecyclerView hears of it through a posted
            // notification.
            mItems.remove(position);
            notifyItemRemoving(position);
        }
    }

    /**
     * Replaces the contents with the elements of items, or with none for null. Only visualize=true
     * refreshes the views, but the count check always runs, so the list-state listener hears of
     * size changes either way.
     */
    public void setItems(List<Item> items, boolean visualize) {
        mItems.clear();
        if (items != null) mItems.addAll(items);
        if (visualize) {
            notifyDataSetChanging();
        }
        checkListItemChanged();
    }

    /**
     * @param rv the recyclerView
     * @return an array new int[]{first visible position, last visible position}, both 0 if the layout manager is not a LinearLayoutManager
     */
    public static int[] getFirstAndLastVisiblePosition(RecyclerView rv) {
        int first = 0, last = 0;
        if (rv.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            // With no visible items the layout manager reports RecyclerView.NO_POSITION (-1) for
            // both.
            first = layoutManager.findFirstVisibleItemPosition();
            last = layoutManager.findLastVisibleItemPosition();
        } else if (rv.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) rv.getLayoutManager();
            first = layoutManager.findFirstVisibleItemPosition();
            last = layoutManager.findLastVisibleItemPosition();
        }
        return new int[]{first, last};
    }

    public void setOnItemClickListener(OnItemClickListener<Item, VH> listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener<Item, VH extends RecyclerView.ViewHolder> {
        void onItemClick(VH holder, Item item, int position);

        boolean onItemLongClick(VH holder, Item item, int position);
    }

    public void setSelectedIndex(int mSelectedIndex) {
        this.mSelectedIndex = mSelectedIndex;
        // Redraws every row so that both the old and the new selection rebind; isSelected then
        // compares positions, e.g. index 2 makes only position 2 selected.
        notifyDataSetChanging();
    }

    public int getmSelectedIndex() {
        return mSelectedIndex;
    }

    public boolean isSelected(int position) {
        return mSelectedIndex == position;
    }

    /**
     * Hook for subclasses, empty here; it is called when scrolling comes to rest after
     * enableScrollListener.
     */
    public void onListEndScrolling(RecyclerView recyclerView) {
    }

    public void enableScrollListener(RecyclerView recyclerView) {
        // Each call adds another listener, so calling this twice triggers onListEndScrolling twice
        // per stop.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onListEndScrolling(recyclerView);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * call this when you do changes on dataset
     * <p>
     * the notification is posted to the RecyclerView when one is set
     */
    public void notifyDataSetChanging() {
        // Posting defers the refresh to the RecyclerView's UI message queue, after the current
        // work; without a RecyclerView the adapter notifies at once.
        if (getRecyclerView() != null) {
            getRecyclerView().post(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } else {
            notifyDataSetChanged();
        }
        // The count check runs right away, before any posted notification, so the list-state
        // listener sees the new size of mItems immediately.
        checkListItemChanged();
    }

    public void notifyItemChanging(int position) {
        // Ignores position and refreshes every row.
        notifyDataSetChanging();
    }

    public void notifyItemInserting(final int position) {
        if (getRecyclerView() != null) {
            getRecyclerView().post(new Runnable() {
                public void run() {
                    notifyItemInserted(position);
                }
            });
        } else {
            // Without a RecyclerView to post to, a full refresh replaces the item-level
            // notification.
            notifyDataSetChanged();
        }
        checkListItemChanged();
    }

    public void notifyItemRemoving(final int position) {
        if (getRecyclerView() != null) {
            getRecyclerView().post(new Runnable() {
                public void run() {
                    notifyItemRemoved(position);
                }
            });
        } else {
            notifyDataSetChanged();
        }
        checkListItemChanged();
    }

    public void notifyItemRangeChanging(int positionStart, int itemCount) {
        // The range is ignored and all rows are refreshed.
        notifyDataSetChanging();
    }

    public void notifyItemRangeInserting(final int positionStart, final int itemCount) {
        if (getRecyclerView() != null) {
            getRecyclerView().post(new Runnable() {
                public void run() {
                    notifyItemRangeInserted(positionStart, itemCount);
                }
            });
        } else {
            notifyDataSetChanged();
        }
        checkListItemChanged();
    }

    public void notifyItemRangeRemoving(final int positionStart, final int itemCount) {
        if (getRecyclerView() != null) {
            getRecyclerView().post(new Runnable() {
                public void run() {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            });
        } else {
            notifyDataSetChanged();
        }
        checkListItemChanged();
    }

    public void notifyItemMoving(final int fromPosition, final int toPosition) {
        if (getRecyclerView() != null) {
            getRecyclerView().post(new Runnable() {
                public void run() {
                    notifyItemMoved(fromPosition, toPosition);
                }
            });
        } else {
            notifyDataSetChanged();
        }
        checkListItemChanged();
    }

    /**
     * Size seen by the previous check; it starts at 0, so the first non-empty list triggers a
     * report.
     */
    int lastItemCount = 0;

    public void checkListItemChanged() {
        int count = Lists.size(mItems);
        // Example: going from 0 to 3 items reports 3, a later update that keeps 3 items reports
        // nothing, and clearing reports 0.
        if (lastItemCount != count) {
            onListStateChanged(count);
        }
        lastItemCount = count;
    }

    public interface OnListStateChangedListener {
        void onListStateChanged(int itemCount);
    }

    public void setOnListStateChangedListener(OnListStateChangedListener onListChangedListener) {
        mOnListStateChangedListener = onListChangedListener;
        // Reports the current size at once so the new listener starts in sync, even when the count
        // is unchanged.
        onListStateChanged(Lists.size(mItems));
    }

    public void onListStateChanged(int itemCount) {
        if (mOnListStateChangedListener != null) {
            mOnListStateChangedListener.onListStateChanged(itemCount);
        }
    }

    /**
     * False until the first startResultsObserver call, which therefore skips the refresh.
     */
    boolean reloadOnAddObserver = false;

    public void nexTimeAddResultsObserverReload(boolean reload) {
        this.reloadOnAddObserver = reload;
    }

    public void startResultsObserver() {
        // stopResultsObserver runs first and dispatches to any subclass override. On the first
        // call the flag is false, so there is no refresh and the flag becomes true. Every later
        // call refreshes all rows, unless nexTimeAddResultsObserverReload(false) was called in
        // between.
        stopResultsObserver();
        if (reloadOnAddObserver) {
            notifyDataSetChanging();
        } else {
            reloadOnAddObserver = true;
        }
    }

    public void stopResultsObserver() {
    }
}
