/*
 * Supplies replacement data for corrupt stored data: handleCorruption hands the
 * CorruptionException to the producer given at construction and returns its result, leaving the
 * continuation unused.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * A corruption handler that produces a new value upon
 * encountering a CorruptionException.
 */
public final class ProducingCorruptionHandler implements CorruptionHandler {
    private final Function1 producer;

    public ProducingCorruptionHandler(Function1 produceNewData) {
        // A null producer is rejected here, so handleCorruption never calls invoke on null.
        Intrinsics.checkNotNullParameter(produceNewData, "produceNewData");
        producer = produceNewData;
    }

    @Override
    public Object handleCorruption(CorruptionException ex, Continuation continuation) {
        return producer.invoke(ex);
    }
}
