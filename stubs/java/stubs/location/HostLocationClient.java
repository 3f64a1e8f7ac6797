// Stands in for play-services-location's fused location client, which asks Google Play services for
// the position; a device without Play services (Robolectric, the app's host here) never answers it.
// This client asks the platform's LocationManager (GPS) instead and hands each position it reports
// to the caller's LocationCallback as a LocationResult, on the caller's Looper; the last known one
// comes first. Only the members the app calls: requestLocationUpdates with a callback and a Looper,
// removeLocationUpdates, flushLocations. The tests' ShadowLocationServices hands it out in place of
// LocationServices.getFusedLocationProviderClient.
package stubs.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HostLocationClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private HostLocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static FusedLocationProviderClient create(Context context) {
        HostLocationClient client = new HostLocationClient(context);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(HostLocationClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (self, method, args) -> {
                    Class<?>[] types = method.getParameterTypes();
                    switch (method.getName()) {
                        case "requestLocationUpdates":
                            if (types.length == 3 && types[1] == LocationCallback.class) {
                                client.request((LocationRequest) args[0], (LocationCallback) args[1], (Looper) args[2]);
                                return Tasks.forResult(null);
                            }
                            break;
                        case "removeLocationUpdates":
                            if (types[0] == LocationCallback.class) {
                                client.remove((LocationCallback) args[0]);
                                return Tasks.forResult(null);
                            }
                            break;
                        case "flushLocations":
                            return Tasks.forResult(null);
                        case "hashCode":
                            return System.identityHashCode(self);
                        case "equals":
                            return self == args[0];
                    }
                    throw new UnsupportedOperationException(method.getName() + " (host location client stand-in)");
                });
    }

    @SuppressLint("MissingPermission")
    private synchronized void request(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            new Handler(looper).post(() -> listener.onLocationChanged(last));
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, looper);
    }

    private synchronized void remove(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }
}
