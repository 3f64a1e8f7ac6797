/*
 * Abstract key whose subclasses supply the raw Comparable ordering and an int hash key.
 */
package app.laundry;

public abstract class DisplayKey implements Comparable {
    public abstract int getHashKey();
}
