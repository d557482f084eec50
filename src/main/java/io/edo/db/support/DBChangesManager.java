/*
 * Bridges Realm change notifications to app callbacks for one watched object and one watched query
 * result, and both can be active at the same time. setListener stores the target and callback and
 * registers an internal Realm listener. That listener translates Realm's change data into
 * ChangesListener or ListChangesListener calls. The remove methods unregister from Realm and clear
 * the callback, and hasListener reports whether either callback is still set.
 */
package io.edo.db.support;

import io.realm.ObjectChangeSet;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmResults;

public class DBChangesManager {

    ChangesListener mChangesListener;

    ListChangesListener mListChangeListener;

    /**
     * Targets stay stored after their callbacks are removed and are only replaced by the next
     * setListener call.
     */
    RealmObject mRealmObject;
    RealmResults mResults;

    private RealmObjectChangeListener mRealmObjectChangeListener = new RealmObjectChangeListener<RealmModel>() {
        @Override
        public void onChange(RealmModel model, ObjectChangeSet changeSet) {
            // Realm also notifies when the watched object is deleted; an invalid object at that
            // point means it was removed, so onDeleted is sent instead of onChanged.
            if (mRealmObject.isValid()) {
                if (mChangesListener != null) mChangesListener.onChanged(model);
            } else
                if (mChangesListener != null) mChangesListener.onDeleted();
        }
    };

    private OrderedRealmCollectionChangeListener<RealmResults> mOrderedRealmCollectionChangeListener = new OrderedRealmCollectionChangeListener<RealmResults>() {
        @Override
        public void onChange(RealmResults collection, OrderedCollectionChangeSet changeSet) {
            // onChanged fires on every notification, including the first, before any range
            // callback.
            if (mListChangeListener != null) mListChangeListener.onChanged(collection);
            // A null change set is treated as the initial load: onFirstLoad follows and no range
            // callbacks are sent.
            if (changeSet == null) {
                if (mListChangeListener != null) mListChangeListener.onFirstLoad(collection);
                return;
            }
            // Deletions are reported in reverse order.
            OrderedCollectionChangeSet.Range[] deletions = changeSet.getDeletionRanges();
            if (deletions.length > 0) {
                // Walking ranges from last to first means each removal leaves the start indices of
                // the ranges still to come unchanged. For ranges (1,1) and (4,2), an adapter that
                // removes positions 4–5 first can then remove position 1 without shifting.
                for (int d = deletions.length - 1; d >= 0; d--) {
                    OrderedCollectionChangeSet.Range range = deletions[d];
                    if (mListChangeListener != null) {
                        mListChangeListener.onDeleted(range.startIndex, range.length);
                        // The listener is checked again before each index, so a callback that
                        // calls removeResultsListener stops the remaining calls. For start 3 and
                        // length 2, this sends onDeleted(3, 2), then calls for positions 3 and 4.
                        for (int i = range.startIndex; mListChangeListener != null && i < range.startIndex + range.length; i++)
                            mListChangeListener.onDeleted(collection, i);
                    }
                }
            }

            // Insertions, then modifications, are sent in ascending range order after all
            // deletions.
            OrderedCollectionChangeSet.Range[] insertions = changeSet.getInsertionRanges();
            if (insertions.length > 0) {
                for (OrderedCollectionChangeSet.Range range : insertions) {
                    if (mListChangeListener != null) {
                        mListChangeListener.onInserted(range.startIndex, range.length);
                        for (int i = range.startIndex; mListChangeListener != null && i < range.startIndex + range.length; i++)
                            mListChangeListener.onInserted(collection, i);
                    }
                }
            }
            OrderedCollectionChangeSet.Range[] modifications = changeSet.getChangeRanges();
            if (modifications.length > 0) {
                for (OrderedCollectionChangeSet.Range range : modifications) {
                    if (mListChangeListener != null) {
                        mListChangeListener.onUpdated(range.startIndex, range.length);
                        for (int i = range.startIndex; mListChangeListener != null && i < range.startIndex + range.length; i++)
                            mListChangeListener.onUpdated(collection, i);
                    }
                }
            }
        }
    };

    /**
     * Registers with Realm only when the object is valid; the callback is stored in either case,
     * so hasListener can report true with nothing registered.
     */
    public void setListener(RealmObject realmObject, ChangesListener changesListener) {
        mRealmObject = realmObject;
        mChangesListener = changesListener;
        if (realmObject != null && realmObject.isValid())
            realmObject.addChangeListener(mRealmObjectChangeListener);
    }

    /**
     * Unregisters only if the object is still valid, but clears the callback in every case, so the
     * internal listener makes no further calls.
     */
    public void removeObjectListener() {
        if (mRealmObject != null && mRealmObject.isValid())
            mRealmObject.removeChangeListener(mRealmObjectChangeListener);
        mChangesListener = null;
    }

    /**
     * Same rule as the object variant: an invalid result set is stored but not registered.
     */
    public void setListener(RealmResults realmResults, ListChangesListener changesListener) {
        mResults = realmResults;
        mListChangeListener = changesListener;
        if (realmResults != null && realmResults.isValid())
            realmResults.addChangeListener(mOrderedRealmCollectionChangeListener);
    }

    public void removeResultsListener() {
        if (mResults != null && mResults.isValid())
            mResults.removeChangeListener(mOrderedRealmCollectionChangeListener);
        mListChangeListener = null;
    }

    public boolean hasListener() {
        return mChangesListener != null || mListChangeListener != null;
    }

    /**
     * Clears both kinds even when only one was set, since each remove method checks its own target
     * for null.
     */
    public void removeListeners() {
        removeObjectListener();
        removeResultsListener();
    }

    /**
     * Callback for a single watched object: onChanged receives the changed model, and onDeleted
     * fires once the object is no longer valid.
     */
    public interface ChangesListener {
        void onChanged(RealmModel object);

        void onDeleted();
    }

    /**
     * Every method has an empty body, so subclasses override only the events they need. Each range
     * event arrives first as a (startIndex, length) call, then as one call per position.
     */
    public static abstract class ListChangesListener {

        public void onChanged(RealmResults results) {
        }

        public void onFirstLoad(RealmResults results) {
        }

        public void onUpdated(RealmResults results, int position) {
        }

        public void onUpdated(int startIndex, int length) {
        }

        public void onDeleted(RealmResults results, int position) {
        }

        public void onDeleted(int startIndex, int length) {
        }

        public void onInserted(RealmResults results, int position) {
        }

        public void onInserted(int startIndex, int length) {
        }
    }
}
