/*
 * Adapter base for Realm query results: the RealmResults are copied into the base item list. While
 * observing, a DBChangesManager listener turns database change events into the base class's posted
 * notifications. startResultsObserver reloads the results and registers the listener, and
 * stopResultsObserver removes it. setItems moves the listener when a different results object
 * arrives during observation.
 */
package io.edo.ui.adapters;

import androidx.recyclerview.widget.RecyclerView;

import io.edo.db.support.DBChangesManager;
import io.realm.RealmObject;
import io.realm.RealmResults;

public abstract class BaseDBAdapter<DBResource extends RealmObject, VH extends RecyclerView.ViewHolder> extends BaseAdapterRV<DBResource, VH> {

    private RealmResults<DBResource> mResults;
    DBChangesManager dbChangesManager = new DBChangesManager();

    public BaseDBAdapter(RecyclerView rv, RealmResults<DBResource> items) {
        super(rv, items);
        mResults = items;
    }

    public void reloadDBResults(final boolean notify) {
        // Only valid results are reloaded; the copy into the item list is posted to the
        // RecyclerView's queue, so it runs after the current work.
        if (mResults.isValid()) {
            mResults.load();
            getRecyclerView().post(new Runnable() {
                public void run() {
                    // The Realm may have been closed since the reload was posted.
                    if (mResults == null || mResults.isValid()) {
                        setItems(mResults, notify);
                    }
                }
            });
        }
    }

    public void setItems(RealmResults<DBResource> items, boolean visualize) {
        // Compared by reference, so passing the same results object again keeps the current
        // listener.
        boolean replaced = items != mResults;
        mResults = items;
        super.setItems(items, visualize);
        if (replaced && mObserving) {
            dbChangesManager.removeListeners();
            if (items != null) {
                dbChangesManager.setListener(items, listChangeListener);
            }
        }
    }

    private boolean mObserving;

    @Override
    public void startResultsObserver() {
        if (mResults != null) {
            // super.startResultsObserver calls this class's stopResultsObserver, which removes
            // listeners, so the listener must be registered after it. The reload posted above
            // later calls setItems with the same object, so it does not re-register.
            reloadDBResults(false);
            super.startResultsObserver();
            dbChangesManager.setListener(mResults, listChangeListener);

        } else {
            super.startResultsObserver();
        }
        // Set last, since the base class stops the observer first.
        mObserving = true;
    }

    @Override
    public void stopResultsObserver() {
        mObserving = false;
        super.stopResultsObserver();
        if (mResults != null) {
            dbChangesManager.removeListeners();
        }
    }

    DBChangesManager.ListChangesListener listChangeListener = new DBChangesManager.ListChangesListener() {

        @Override
        public void onFirstLoad(RealmResults objects) {
            super.onFirstLoad(objects);
            notifyDataSetChanging();
        }

        @Override
        public void onChanged(RealmResults objects) {
            super.onChanged(objects);
            // Replaces the copied list without a refresh, while count changes still reach the
            // list-state listener.
            setItems(objects, false);
        }

        @Override
        public void onInserted(int position, int length) {
            super.onInserted(position, length);
            notifyItemRangeInserting(position, length);
        }

        @Override
        public void onDeleted(int position, int length) {
            super.onDeleted(position, length);
            notifyItemRangeRemoving(position, length);
        }

        @Override
        public void onUpdated(int position, int length) {
            super.onUpdated(position, length);
            // Through notifyItemRangeChanging this refreshes every row, not only the given range.
            notifyItemRangeChanging(position, length);
        }
    };

}
