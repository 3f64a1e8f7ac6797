package app.datastore;

import A6.l_2;

import B6.t_2;

import W.d_2;

import androidx.datastore.core.CorruptionException;

import r6.e_2;

/**
 * A corruption handler that produces a new value upon
 * encountering a CorruptionException.
 */
public final class ProducingCorruptionHandler implements d_2 {
    private final l_2 producer;

    public ProducingCorruptionHandler(l_2 produceNewData) {
        t_2.e(produceNewData, "produceNewData");
        producer = produceNewData;
    }

    @Override
    public Object a(CorruptionException ex, e_2 continuation) {
        // Whatever the producer returns for this exception becomes the handler's result, and
        // anything it throws propagates.
        return producer.k(ex);
    }
}
