// Stand-in for Realm (io.realm): the positions removed, inserted and changed in a collection.
package io.realm;

public interface OrderedCollectionChangeSet {

    /** Positions in the collection before the change, ascending. */
    Range[] getDeletionRanges();

    /** Positions in the collection after the change, ascending. */
    Range[] getInsertionRanges();

    /** Positions in the collection after the change, ascending. */
    Range[] getChangeRanges();

    class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }

        @Override
        public String toString() {
            return "startIndex: " + startIndex + ", length: " + length;
        }
    }
}
