/*
 * DisplayKey with a name, subtitle and priority; compareTo orders by name, and getHashKey hashes
 * all three fields.
 */
package app.laundry;

import java.util.Objects;

public class TitledSortKey extends DisplayKey {
    private String name;
    private String subtitle;
    private final int priority;

    public TitledSortKey(String name, String subtitle, int priority) {
        this.name = name;
        this.subtitle = subtitle;
        this.priority = priority;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByName((DisplayKey) o);
    }

    @Override
    public int getHashKey() {
        return Objects.hash(new Object[]{this.name, this.subtitle, this.priority});
    }

    public int compareByName(DisplayKey key) {
        TitledSortKey other = (TitledSortKey) key;
        // The equality branch and the name comparison both give 0 for equal names, so the result
        // is the name comparison alone: ("A","x",1) against ("A","y",2) also gives 0.
        return this.priority == other.priority && this.name.compareTo(other.name) == 0 && this.subtitle.compareTo(other.subtitle) == 0 ? 0 : this.name.compareTo(other.name);
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getName() {
        return this.name;
    }
}
