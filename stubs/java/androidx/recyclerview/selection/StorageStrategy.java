// Stand-in for androidx.recyclerview:recyclerview-selection (not served): only the members the app calls.
package androidx.recyclerview.selection;

/**
 * Selection keys are Long item ids; the stand-in tracker keeps no selection to store.
 */
public abstract class StorageStrategy<K> {
    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<Long>() {
        };
    }
}
