package app.datastore;

import androidx.datastore.core.CorruptionException;

import r6.e_2;

import W.d_2;

/**
 * A corruption handler that synchronously rethrows any CorruptionException.
 */
public final class RethrowingCorruptionHandler implements d_2 {

    @Override
    public Object a(CorruptionException ex, e_2 continuation) {
        // The exception reaches the caller of a unchanged; nothing is returned or produced in its
        // place.
        throw sneakyThrow(ex);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown without
        // wrapping.
        throw (T) thrown;
    }
}
