/*
 * Sort key for grid items placed by row and column. The constructor chosen sets its status: three
 * arguments give BUSY, two give CLOSED, one gives HEADER and none gives UNKNOWN. compareTo orders
 * keys by status first and then by position, and getHashKey folds status, row, column and variant
 * into one int. Coordinates a status does not use are -1, except the variant of a CLOSED key,
 * which is 0.
 */
package app.laundry;

import java.util.Locale;
import java.util.Objects;

public class ItemSortKey extends SortKey {
    /**
     * Each key gets its own Status instance, so statuses are compared by code, never by reference.
     */
    private final Status status;
    private final int row;
    private final int column;
    private final int variant;

    public ItemSortKey(int row, int column, int variant) {
        this.status = new Status(Status.BUSY);
        this.row = row;
        this.column = column;
        this.variant = variant;
    }

    public ItemSortKey(int row, int column) {
        this.status = new Status(Status.CLOSED);
        this.row = row;
        this.column = column;
        this.variant = 0;
    }

    public ItemSortKey(int column) {
        this.status = new Status(Status.HEADER);
        this.row = -1;
        this.column = column;
        this.variant = -1;
    }

    public ItemSortKey() {
        this.status = new Status(Status.UNKNOWN);
        this.row = -1;
        this.column = -1;
        this.variant = -1;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByPosition((SortKey) o);
    }

    @Override
    public int getHashKey() {
        // The variant is part of the hash even though compareByPosition ignores it, so keys that
        // compare as 0 may still differ here.
        return Objects.hash(new Object[]{this.status.code, this.row, this.column, this.variant});
    }

    /**
     * Keys with the same status compare by row and then column; HEADER keys compare by column
     * only. If the statuses differ, keys order BUSY, CLOSED, HEADER, then UNKNOWN; UNKNOWN keys are equal.
     * The variant is never compared, so (2,5,1) against (2,3,9) gives 1.
     */
    public int compareByPosition(SortKey key) {
        ItemSortKey other = (ItemSortKey) key;
        // Status codes run 0 to 3 in the order BUSY, CLOSED, HEADER, UNKNOWN, so comparing codes
        // alone orders the groups; for example, a CLOSED key against a HEADER key gives -1.
        if (this.status.code != other.getStatus().code) {
            return Integer.compare(this.status.code, other.getStatus().code);
        }
        switch (this.status.code) {
            case Status.BUSY:
                if (other.getStatus().code == Status.BUSY) {
                    // Row decides first and the column breaks ties, so (1,9) sorts before (2,0).
                    if (this.row < other.row) {
                        return -1;
                    } else if (this.row > other.row) {
                        return 1;
                    } else {
                        return Integer.compare(this.column, other.column);
                    }
                }

                return -1;
            case Status.CLOSED:
                if (other.getStatus().code == Status.CLOSED) {
                    if (this.row < other.row) {
                        return -1;
                    } else if (this.row > other.row) {
                        return 1;
                    } else {
                        return Integer.compare(this.column, other.column);
                    }
                }

                return -1;
            case Status.HEADER:
                // HEADER keys all have row -1, so only the column separates them.
                return other.getStatus().code == Status.HEADER ? Integer.compare(this.column, other.column) : -1;
            default:
                return 0;
        }
    }

    public int getVariant() {
        return this.variant;
    }

    public int getColumn() {
        return this.column;
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * Holds one of the four codes below; toString prints its name, or the number for any other
     * code.
     */
    public static class Status {
        public static final int BUSY = 0;
        public static final int CLOSED = 1;
        public static final int HEADER = 2;
        public static final int UNKNOWN = 3;
        public final int code;

        Status(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            switch (this.code) {
                case UNKNOWN:
                    return "Unknown";
                case BUSY:
                    return "Busy";
                case CLOSED:
                    return "Closed";
                case HEADER:
                    return "Header";
                default:
                    return String.format(Locale.US, "%d", this.code);
            }
        }
    }
}
