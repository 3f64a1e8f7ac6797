/*
 * Keeps two boolean settings in a Preferences DataStore file and holds the latest snapshot in
 * memory. The constructor blocks until the first snapshot arrives, and readers answer from that
 * copy. Each writer blocks until DataStore has applied its update, then replaces the copy with the
 * result. Failures are logged and reported to Crashlytics rather than thrown.
 */
package app.laundry;

import android.content.Context;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.rxjava3.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava3.RxDataStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.rxjava3.core.Single;

/**
 * Reads and writes boolean settings in the "settings.datastore" preferences store.
 */
public class SettingsStore {
    private final RxDataStore store;
    /**
     * Refreshed only by this object's own writes.
     */
    private Preferences settings;

    public SettingsStore(final Context context){
        RxPreferenceDataStoreBuilder builder = new RxPreferenceDataStoreBuilder(context, "settings.datastore");
        this.store = builder.build();
        // blockingFirst waits for the stored data, so construction blocks the calling thread until
        // the data loads.
        settings = (Preferences) store.data().blockingFirst();
    }

    private boolean readFlag(final String key, boolean value){
        try{
            Preferences.Key nameKey = PreferencesKeys.booleanKey(key);
            // A missing key or an exception returns the caller's default, for example true for
            // end_of_cycle.
            if(this.settings.contains(nameKey)){
                value = (Boolean)this.settings.get(nameKey);
            }
        }catch(Exception err){
            err.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(err);
        }
        return value;
    }

    private void writeFlag(final String key, boolean value){
        try{
            Preferences.Key nameKey = PreferencesKeys.booleanKey(key);

            Single s = this.store.updateDataAsync(x -> {
                MutablePreferences p1 = ((Preferences)x).toMutablePreferences();
                p1.set(nameKey, value);
                return Single.just(p1);
            });

            // blockingGet waits for the write to finish; if the write fails, the catch keeps the
            // previous snapshot.
            this.settings = (Preferences) s.blockingGet();
        }catch(Exception err){
            err.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(err);
        }
    }

    public boolean isEndOfCycle(){
        return this.readFlag("end_of_cycle", true);
    }

    public boolean isLowBalance(){
        return this.readFlag("low_balance", false);
    }

    public void setEndOfCycle(final boolean value){
        this.writeFlag("end_of_cycle", value);
    }

    public void setLowBalance(final boolean value){
        this.writeFlag("low_balance", value);
    }

}
