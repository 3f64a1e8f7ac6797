package app.laundry;

/**
 * Comparable item that also exposes a hash key.
 */
public abstract class SortableKey implements Comparable{
    /**
     * Hash code of machine object.
     *
     * @return hash code integer code
     */
    public abstract int hashKey();
}
