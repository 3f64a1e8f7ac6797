/*
 * Orders keys by ascending rank and then by label, and exposes a hash built from label and rank;
 * visibility is left out of both.
 */
package app.laundry;

import java.util.Objects;

public class NamedOrderKey extends OrderKey {
    private final int rank;
    private final boolean visible;
    private String label;

    public NamedOrderKey(String label, int rank, boolean visible) {
        this.label = label;
        this.rank = rank;
        this.visible = visible;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByRank((OrderKey) o);
    }

    @Override
    public int getHashKey() {
        return Objects.hash(new Object[]{this.label, this.rank});
    }

    public int compareByRank(OrderKey key) {
        NamedOrderKey other = (NamedOrderKey) key;
        if (this.rank == other.rank) {
            // Labels decide only when ranks are equal, so rank 1 "Z" sorts before rank 2 "A"; a
            // null label throws here when the ranks tie.
            return this.label.compareTo(other.label);
        } else {
            return this.rank < other.rank ? -1 : 1;
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    public int getRank() {
        return this.rank;
    }

    public String getLabel() {
        return this.label;
    }
}
