package androidx.datastore.preferences.rxjava3;

import android.content.Context;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.rxjava3.RxDataStore;

import java.io.File;

/**
 * Stand-in for androidx.datastore's RxJava3 preferences builder (not served here): builds the
 * stand-in RxDataStore over files/datastore/NAME.properties in the app's data folder.
 */
public final class RxPreferenceDataStoreBuilder {
    private final File file;

    public RxPreferenceDataStoreBuilder(Context context, String name) {
        file = new File(new File(context.getFilesDir(), "datastore"), name + ".properties");
    }

    public RxDataStore<Preferences> build() {
        return new RxDataStore<>(file);
    }
}
