/*
 * Contracts and an ItemTouchHelper callback for drag-to-reorder and swipe-to-dismiss in a
 * RecyclerView. SimpleItemTouchHelperCallback forwards each step to an ItemTouchHelperAdapter:
 * moves as they happen, the overall start and end of a move when the gesture ends, swipes, and the
 * drop itself. Holders that implement ItemTouchHelperViewHolder are also told when they are picked
 * up and released.
 */
package io.edo.ui.adapters;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DragAndDropUtils {

    /**
     * Implemented by the adapter: onItemMove gets each step of a drag, while onItemMoved gets only
     * the net move once the view is cleared.
     */
    public interface ItemTouchHelperAdapter {
        void onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);

        void notifyItemRemoved(int position);

        void notifyItemMoved(int fromPosition, int toPosition);

        void onStartDrag(RecyclerView.ViewHolder vh);

        void onDrop(RecyclerView.ViewHolder vh);

        void onItemMoved(int dragFrom, int dragTo);

        boolean canDropOver(int adapterPosition, int adapterPosition1);
    }

    public interface ItemTouchHelperViewHolder {
        void onItemSelected();

        void onItemClear();
    }

    public interface OnListChangedListener {
        void onListChanged(List list);
    }

    public static class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private final ItemTouchHelperAdapter mAdapter;
        /**
         * Both flags are read by ItemTouchHelper; with swipe false, item views are not swiped by
         * touch even though swipe flags are set below.
         */
        private boolean mDragOnLongPress;
        private boolean mSwipeHorizontalEnabled;

        public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, boolean dragOnLongPress, boolean swipe) {
            mAdapter = adapter;
            mDragOnLongPress = dragOnLongPress;
            mSwipeHorizontalEnabled = swipe;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return mDragOnLongPress;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return mSwipeHorizontalEnabled;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            // Rows drag only up or down and swipe toward either horizontal edge.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        /**
         * First source and latest target of the drag in progress; both are -1 when there is none
         * and are reset in clearView.
         */
        int dragFrom = -1;
        int dragTo = -1;

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Example: dragging from 2 past 3 to 4 gives dragFrom 2 and dragTo 4.
            if (dragFrom == -1)
                dragFrom = fromPosition;
            dragTo = toPosition;
            // The adapter hears of the step before the view-type check, so it is called even when
            // the move is refused.
            mAdapter.onItemMove(fromPosition, toPosition);
            // Returning false tells ItemTouchHelper the rows did not swap, so no move notification
            // is sent.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            mAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
            mAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Only the start of a drag or swipe calls onItemSelected; the release is handled in
            // clearView.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ItemTouchHelperViewHolder itemViewHolder =
                            (ItemTouchHelperViewHolder) viewHolder;
                    itemViewHolder.onItemSelected();
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Reports one net move, e.g. onItemMoved(2, 4); a drag that ends where it began
            // reports nothing.
            if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo)
                mAdapter.onItemMoved(dragFrom, dragTo);
            dragFrom = dragTo = -1;
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemClear();
            }
            mAdapter.onDrop(viewHolder);
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return mAdapter.canDropOver(current.getAdapterPosition(), target.getAdapterPosition());
        }
    }

}
