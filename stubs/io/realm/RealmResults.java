// Stand-in for Realm (io.realm): live, read-only result list of a query.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Results stay live: after each later commit (or cancel) on the store they run their query
 * again. Objects deleted since they last ran are left out at once. Iterators work on a snapshot.
 * Results of a plain (unmanaged) RealmList are evaluated once.
 */
public class RealmResults<E> extends AbstractList<E> {

    final Realm realm;
    final RealmStore store;
    final RealmQuery<E> query;
    private List<E> items;
    private long evaluatedVersion;
    private long evaluatedDeletes;

    RealmResults(RealmQuery<E> query) {
        this.realm = query.realm;
        this.store = query.store;
        this.query = query;
    }

    /** The current items, after running the query again if the store changed since. */
    synchronized List<E> items() {
        if (store == null) {
            if (items == null) {
                items = query.evaluate();
            }
            return items;
        }
        long version = store.version;
        long deletes = store.deleteCount;
        // A commit or cancel on any thread makes the next read re-run the query, whichever thread
        // reads. Realm moves results forward only when their own Realm advances: on a Looper event
        // of its thread, on refresh, or at the start of a transaction.
        if (items == null || version != evaluatedVersion) {
            items = query.evaluate();
            evaluatedVersion = version;
            evaluatedDeletes = deletes;
        } else if (deletes != evaluatedDeletes) {
            List<E> kept = new ArrayList<>(items.size());
            for (E e : items) {
                RealmStore.Row row = RealmStore.rowOf(e);
                if (row == null || row.valid) {
                    kept.add(e);
                }
            }
            items = kept;
            evaluatedDeletes = deletes;
        }
        return items;
    }

    synchronized long evaluatedVersion() {
        items();
        return evaluatedVersion;
    }

    @Override
    public E get(int location) {
        return items().get(location);
    }

    @Override
    public int size() {
        return items().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(items())).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return Collections.unmodifiableList(new ArrayList<>(items())).listIterator(index);
    }

    /** False once the Realm these results came from is closed. */
    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    /** Brings the results up to date; always true. */
    public boolean load() {
        items();
        return true;
    }

    public RealmQuery<E> where() {
        return RealmQuery.forResults(this);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    /** New live results in the given order; this object is left as it is. */
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        return new RealmResults<>(query.withSort(fieldNames, sortOrders));
    }

    /** Deletes every object of the results from the store; false when there was none. */
    public boolean deleteAllFromRealm() {
        checkWritable();
        List<E> list = items();
        if (list.isEmpty()) {
            return false;
        }
        store.delete(new ArrayList<Object>(list));
        return true;
    }

    private void checkWritable() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        store.checkInTransaction();
    }

    // Results are read-only, like Realm's.

    @Override
    public void add(int index, E element) {
        throw new UnsupportedOperationException("This method is not supported by 'RealmResults' or 'OrderedRealmCollectionSnapshot'.");
    }

    @Override
    public E set(int index, E element) {
        throw new UnsupportedOperationException("This method is not supported by 'RealmResults' or 'OrderedRealmCollectionSnapshot'.");
    }

    @Override
    public E remove(int index) {
        throw new UnsupportedOperationException("This method is not supported by 'RealmResults' or 'OrderedRealmCollectionSnapshot'.");
    }

    // ---------------------------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------------------------

    /** Called after a commit that changed which objects are in the results, or one of them. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        register(listener);
    }

    /** Like the other form, with the positions that were deleted, inserted and changed. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        register(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        unregister(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        unregister(listener);
    }

    public void removeAllChangeListeners() {
        if (store != null) {
            store.unregister(this, null);
        }
    }

    private void register(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (store == null) {
            // results of a plain list: no commit can change them
            return;
        }
        store.register(new ResultsRegistration(this, listener));
    }

    private void unregister(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (store != null) {
            store.unregister(this, listener);
        }
    }

    private static final class ResultsRegistration extends RealmStore.Registration {
        private final RealmResults<?> results;
        private List<Object> lastItems;
        private long lastVersion;

        ResultsRegistration(RealmResults<?> results, Object listener) {
            super(listener, results.realm);
            this.results = results;
            synchronized (results) {
                this.lastItems = new ArrayList<Object>(results.items());
                this.lastVersion = results.evaluatedVersion;
            }
        }

        @Override
        Runnable check() {
            final ChangeSet changes;
            synchronized (results) {
                List<Object> now = new ArrayList<Object>(results.items());
                long version = results.evaluatedVersion;
                changes = ChangeSet.between(lastItems, now, lastVersion);
                lastItems = now;
                lastVersion = version;
            }
            if (changes.isEmpty()) {
                return null;
            }
            return new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    if (listener instanceof OrderedRealmCollectionChangeListener) {
                        ((OrderedRealmCollectionChangeListener<Object>) listener).onChange(results, changes);
                    } else {
                        ((RealmChangeListener<Object>) listener).onChange(results);
                    }
                }
            };
        }

        @Override
        boolean isFor(Object target) {
            return target == results;
        }
    }

    /**
     * Positions removed (in the old list), inserted and changed (in the new list). Objects that
     * kept their relative order count as staying; the others as removed and inserted again.
     */
    static final class ChangeSet implements OrderedCollectionChangeSet {
        private final Range[] deletions;
        private final Range[] insertions;
        private final Range[] changes;

        private ChangeSet(Range[] deletions, Range[] insertions, Range[] changes) {
            this.deletions = deletions;
            this.insertions = insertions;
            this.changes = changes;
        }

        static ChangeSet between(List<Object> before, List<Object> after, long since) {
            // For each new position, the old position of the same object (or -1).
            Map<Object, List<Integer>> oldPositions = new IdentityHashMap<>();
            for (int i = 0; i < before.size(); i++) {
                List<Integer> positions = oldPositions.get(before.get(i));
                if (positions == null) {
                    positions = new ArrayList<>();
                    oldPositions.put(before.get(i), positions);
                }
                positions.add(i);
            }
            int[] from = new int[after.size()];
            for (int j = 0; j < after.size(); j++) {
                List<Integer> positions = oldPositions.get(after.get(j));
                from[j] = positions == null || positions.isEmpty() ? -1 : positions.remove(0);
            }
            BitSet kept = longestIncreasing(from);
            BitSet oldKept = new BitSet(before.size());
            BitSet inserted = new BitSet(after.size());
            BitSet changed = new BitSet(after.size());
            for (int j = 0; j < after.size(); j++) {
                if (kept.get(j)) {
                    oldKept.set(from[j]);
                    if (RealmStore.changedSince(after.get(j), since)) {
                        changed.set(j);
                    }
                } else {
                    inserted.set(j);
                }
            }
            BitSet deleted = new BitSet(before.size());
            deleted.set(0, before.size());
            deleted.andNot(oldKept);
            return new ChangeSet(ranges(deleted), ranges(inserted), ranges(changed));
        }

        /** Positions j (with from[j] >= 0) of a longest strictly increasing run of from[j]. */
        private static BitSet longestIncreasing(int[] from) {
            int n = from.length;
            int[] tails = new int[n];
            int[] prev = new int[n];
            int length = 0;
            for (int j = 0; j < n; j++) {
                if (from[j] < 0) {
                    continue;
                }
                int lo = 0;
                int hi = length;
                while (lo < hi) {
                    int mid = (lo + hi) >>> 1;
                    if (from[tails[mid]] < from[j]) {
                        lo = mid + 1;
                    } else {
                        hi = mid;
                    }
                }
                prev[j] = lo > 0 ? tails[lo - 1] : -1;
                tails[lo] = j;
                if (lo == length) {
                    length++;
                }
            }
            BitSet kept = new BitSet(n);
            for (int j = length > 0 ? tails[length - 1] : -1; j >= 0; j = prev[j]) {
                kept.set(j);
            }
            return kept;
        }

        private static Range[] ranges(BitSet bits) {
            List<Range> list = new ArrayList<>();
            int start = bits.nextSetBit(0);
            while (start >= 0) {
                int end = bits.nextClearBit(start);
                list.add(new Range(start, end - start));
                start = bits.nextSetBit(end);
            }
            return list.toArray(new Range[0]);
        }

        boolean isEmpty() {
            return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
        }

        @Override
        public Range[] getDeletionRanges() {
            return deletions.clone();
        }

        @Override
        public Range[] getInsertionRanges() {
            return insertions.clone();
        }

        @Override
        public Range[] getChangeRanges() {
            return changes.clone();
        }
    }
}
