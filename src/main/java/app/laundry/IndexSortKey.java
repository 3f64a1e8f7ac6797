package app.laundry;

import java.util.Objects;

public class IndexSortKey extends SortKey {
    private final int index;
    private final boolean sentinel;

    public IndexSortKey(int index) {
        this.index = index;
        this.sentinel = false;
    }

    /**
     * Sentinel constructor; the index is set to -1 and is not meaningful.
     */
    public IndexSortKey() {
        this.index = -1;
        this.sentinel = true;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByIndex((SortKey) o);
    }

    @Override
    public int getHashKey() {
        return Objects.hash(new Object[]{this.index, this.sentinel});
    }

    public int compareByIndex(SortKey key) {
        IndexSortKey other = (IndexSortKey) key;
        // A sentinel compares equal to another sentinel and greater than any other key. When neither
        // key is a sentinel, only the indices are compared.
        return this.sentinel ? (other.sentinel ? 0 : 1) : (other.sentinel ? -1 : Integer.compare(this.index, other.index));
    }

    public boolean isSentinel() {
        return this.sentinel;
    }

    public int getIndex() {
        return this.index;
    }
}
