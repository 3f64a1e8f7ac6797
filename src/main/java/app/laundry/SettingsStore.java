package app.laundry;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reads and writes boolean settings in the "settings.datastore" preferences store.
 */
public class SettingsStore {
    private final c0.a_2 store;
    private a0.f_2 settings;

    public SettingsStore(final Context context){
        b0.a_2 builder = new b0.a_2(context, "settings.datastore");
        this.store = builder.a();
        // The settings are read once here. Later reads use this snapshot, which only writeFlag on
        // this instance replaces.
        settings = (a0.f_2) store.b().b();
    }

    /**
     * The passed default is returned when the key is absent or the read fails.
     */
    private boolean readFlag(final String key, boolean value){
        try{
            a0.f_2.a_2 nameKey = a0.i_2.a(key);
            if(this.settings.b(nameKey)){
                value = (Boolean)this.settings.c(nameKey);
            }
        }catch(Exception err){
            err.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(err);
        }
        return value;
    }

    private void writeFlag(final String key, boolean value){
        try{
            a0.f_2.a_2 nameKey = a0.i_2.a(key);

            // The update edits a copy of the current preferences and sets only this key.
            X5.d_2 s = this.store.c(x -> {
                a0.c_2 p1 = ((a0.f_2)x).d();
                p1.j(nameKey, value);
                return X5.d_2.d(p1);
            });

            // Only a successful update replaces the snapshot; after a failure, reads keep
            // returning the old value.
            this.settings = (a0.f_2) s.b();
        }catch(Exception err){
            err.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(err);
        }
    }

    public boolean isEndOfCycle(){
        // End-of-cycle defaults to on, low-balance to off.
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
