// Stands in for Google Play services' map renderer, the module that play-services-maps' MapView,
// GoogleMap, Marker, CameraUpdateFactory and BitmapDescriptorFactory talk to and that a device
// without Play services (Robolectric, the app's host here) lacks, so that MapView.getMapAsync never
// answers there. install() hands the library this renderer in place of the one it would load; the
// library's own classes then run as on a phone: the map view's delegate, getMapAsync answered on the
// main thread, markers that keep their options, tag and icon, and a map that lists them. It draws
// nothing; camera moves, circles and settings are accepted and dropped. Tied to play-services-maps
// 19.2.0 (pom.xml): the renderer's interfaces there are obfuscated, the marker's members below by
// their names in that version.
package stubs.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class MapRendererStandIn implements InvocationHandler {
    /** A marker on the last map the renderer made. */
    public static final class MapMarker {
        public final MarkerOptions options;
        public Object tag;
        public Object icon;
        public boolean infoWindowShown;

        MapMarker(MarkerOptions options) {
            this.options = options;
            this.icon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zza());
        }
    }

    private static List<MapMarker> lastMapMarkers = new ArrayList<>();

    private final Object state;
    private Context context;

    private MapRendererStandIn(Object state) {
        this.state = state;
    }

    /** Makes the maps library use this renderer. */
    public static void install() throws Exception {
        java.lang.reflect.Field creator = Class.forName("com.google.android.gms.maps.internal.zzcc").getDeclaredField("zzc");
        creator.setAccessible(true);
        creator.set(null, proxy(Class.forName("com.google.android.gms.maps.internal.zzf"), null));
    }

    /** The markers on the map made last, in the order they were added. */
    public static synchronized List<MapMarker> markers() {
        return new ArrayList<>(lastMapMarkers);
    }

    private static Object proxy(Class<?> type, Object state) {
        return Proxy.newProxyInstance(MapRendererStandIn.class.getClassLoader(), new Class<?>[]{type}, new MapRendererStandIn(state));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        switch (name) {
            case "asBinder": return null;
            case "hashCode": return System.identityHashCode(self);
            case "equals": return self == args[0];
            case "toString": return "map renderer stand-in " + method.getDeclaringClass().getSimpleName();
        }
        if (state instanceof MapMarker) {
            MapMarker marker = (MapMarker) state;
            switch (name) {
                case "zzi": return ObjectWrapper.wrap(marker.tag);
                case "zzz": marker.tag = ObjectWrapper.unwrap((IObjectWrapper) args[0]); return null;
                case "zzt": marker.icon = args[0] == null ? null : ObjectWrapper.unwrap((IObjectWrapper) args[0]); return null;
                case "zzl": return marker.options.getSnippet();
                case "zzm": return marker.options.getTitle();
                case "zzj": return marker.options.getPosition();
                case "zzD": marker.infoWindowShown = true; return null;
                case "zzn": marker.infoWindowShown = false; return null;
                case "zzE": return self == args[0];
            }
        }
        if (args != null && args.length == 2 && args[0] instanceof IObjectWrapper && "zzg".equals(name)) {
            // The map view's delegate: its view, and the map handed to getMapAsync's callback.
            context = (Context) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
        }
        if (method.getDeclaringClass().getSimpleName().equals("IMapViewDelegate")) {
            switch (name) {
                case "getView": return ObjectWrapper.wrap(new FrameLayout(((MapRendererStandIn) state).context));
                case "getMap": return map();
                case "getMapAsync":
                    Object map = map();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            method.getParameterTypes()[0].getMethod("zzb", IGoogleMapDelegate.class).invoke(args[0], map);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
            }
        }
        if (state instanceof List) {
            @SuppressWarnings("unchecked") List<MapMarker> markers = (List<MapMarker>) state;
            switch (name) {
                case "addMarker":
                    MapMarker marker = new MapMarker((MarkerOptions) args[0]);
                    synchronized (MapRendererStandIn.class) {
                        markers.add(marker);
                    }
                    return proxy(type, marker);
                case "clear":
                    synchronized (MapRendererStandIn.class) {
                        markers.clear();
                    }
                    return null;
            }
        }
        if (type == IObjectWrapper.class) return ObjectWrapper.wrap(args != null && args.length > 0 ? args[0] : name);
        if (type.isInterface()) return proxy(type, type.getSimpleName().equals("IMapViewDelegate") ? this : null);
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        return null;
    }

    private Object map() {
        synchronized (MapRendererStandIn.class) {
            lastMapMarkers = new ArrayList<>();
            return proxy(IGoogleMapDelegate.class, lastMapMarkers);
        }
    }
}
