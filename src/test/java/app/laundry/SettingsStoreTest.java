/*
 * Checks that a new SettingsStore starts with end-of-cycle on and low-balance off. It also checks
 * that values written through one store are read back by a second store on the same context, so
 * they persist beyond the instance.
 */
package app.laundry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    @Test
    public void flagsKeepDefaultsUntilWrittenThenSurviveANewStore() {
        Context context = ApplicationProvider.getApplicationContext();
        SettingsStore store = new SettingsStore(context);
        assertTrue(store.isEndOfCycle());
        assertFalse(store.isLowBalance());
        store.setEndOfCycle(false);
        store.setLowBalance(true);
        SettingsStore again = new SettingsStore(context);
        assertFalse(again.isEndOfCycle());
        assertTrue(again.isLowBalance());
    }
}
