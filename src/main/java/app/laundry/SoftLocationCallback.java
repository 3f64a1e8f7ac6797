/*
 * LocationCallback that forwards availability and result events to another callback, held only
 * through a SoftReference so that this wrapper does not keep that callback strongly reachable.
 */
package app.laundry;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.SoftReference;

public final class SoftLocationCallback extends LocationCallback {
    private final SoftReference listenerRef;

    public SoftLocationCallback(LocationCallback listener) {
        this.listenerRef = new SoftReference(listener);
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);
        // Once the garbage collector clears the reference, get returns null and the event is
        // dropped without notice.
        LocationCallback listener = (LocationCallback) this.listenerRef.get();
        if (listener != null) {
            listener.onLocationAvailability(locationAvailability);
        }

    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        LocationCallback listener = (LocationCallback) this.listenerRef.get();
        if (listener != null) {
            listener.onLocationResult(locationResult);
        }

    }
}
