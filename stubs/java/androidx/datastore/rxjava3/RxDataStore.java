/*
 * Loads every saved property as a boolean preference and rewrites the whole file on each update.
 */
package androidx.datastore.rxjava3;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

/**
 * Stand-in for androidx.datastore's RxJava3 store, which no registry here serves: the members the
 * app calls, over a store of boolean preferences kept in one properties file. Updates run one at a
 * time and are written before they are handed back.
 */
public final class RxDataStore<T> {
    private final File file;
    private Preferences current;

    public RxDataStore(File file) {
        this.file = file;
        MutablePreferences loaded = PreferencesFactory.createMutable();
        Properties saved = new Properties();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                saved.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String name : saved.stringPropertyNames()) {
            loaded.set(PreferencesKeys.booleanKey(name), Boolean.parseBoolean(saved.getProperty(name)));
        }
        current = loaded.toPreferences();
    }

    @SuppressWarnings("unchecked")
    public synchronized Flowable<T> data() {
        return Flowable.just((T) current);
    }

    @SuppressWarnings("unchecked")
    public synchronized Single<T> updateDataAsync(Function<T, Single<T>> transform) {
        try {
            Preferences updated = ((Preferences) transform.apply((T) current).blockingGet()).toPreferences();
            Properties saved = new Properties();
            for (Map.Entry<Preferences.Key<?>, Object> e : updated.asMap().entrySet()) {
                saved.setProperty(e.getKey().getName(), String.valueOf(e.getValue()));
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                saved.store(out, null);
            }
            current = updated;
            return Single.just((T) updated);
        } catch (Throwable e) {
            return Single.error(e);
        }
    }
}
