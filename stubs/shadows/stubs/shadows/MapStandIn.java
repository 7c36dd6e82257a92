package stubs.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Google Maps renderer, which cannot run here: the map, its camera updates and
 * marker icons are made by code loaded from the Play services app at run time. One instance is one
 * map: a GoogleMap built on a proxy delegate that keeps what the app set (camera, map type, flags,
 * listeners, markers and shapes with the options the app gave). Camera moves take effect at once;
 * camera listeners, animation callbacks, snapshots and getMapAsync answers are posted on the main
 * looper, as a drawn map reports them after a frame.
 */
final class MapStandIn {
    private static final Object UNHANDLED = new Object();
    private static final int LAND_COLOR = 0xFFF1EFE8;

    /** Camera updates are functions from the map they are applied to to its new camera. */
    static final ICameraUpdateFactoryDelegate CAMERA_UPDATES = proxy(ICameraUpdateFactoryDelegate.class, new Values(null) {
        @Override Object handle(Object self, Method m, Object[] a) {
            Function<MapStandIn, CameraPosition> update;
            switch (m.getName()) {
                case "newLatLng": update = s -> new CameraPosition((LatLng) a[0], s.camera.zoom, s.camera.tilt, s.camera.bearing); break;
                case "newLatLngZoom": update = s -> new CameraPosition((LatLng) a[0], (Float) a[1], s.camera.tilt, s.camera.bearing); break;
                case "newLatLngBounds": update = s -> s.fit((LatLngBounds) a[0], (Integer) a[1]); break;
                default: return UNHANDLED;
            }
            return ObjectWrapper.wrap(update);
        }
    });

    /** Icons are described by what the app asked for: "defaultMarker:240.0" or "resource:2131230890". */
    static final zze ICONS = proxy(zze.class, new Values(null) {
        @Override Object handle(Object self, Method m, Object[] a) {
            Class<?> type = a.length == 1 ? m.getParameterTypes()[0] : null;
            return type == float.class ? ObjectWrapper.wrap("defaultMarker:" + a[0])
                    : type == int.class ? ObjectWrapper.wrap("resource:" + a[0]) : UNHANDLED;
        }
    });

    /** What the app set on the map: map type, flags, and listeners keyed "OnMapClickListener" etc. */
    final Map<String, Object> values;
    final IGoogleMapDelegate delegate;
    final GoogleMap map;
    final Map<String, List<Object>> shapes = new HashMap<>();
    private final IUiSettingsDelegate uiSettings = proxy(IUiSettingsDelegate.class, new Values(null));
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private View view;

    MapStandIn() {
        Values handler = new Values(null) {
            @Override Object handle(Object self, Method m, Object[] a) throws Exception {
                return handleMap(m, a);
            }
        };
        values = handler.values;
        delegate = proxy(IGoogleMapDelegate.class, handler);
        values.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
        map = new GoogleMap(delegate);
    }

    /** The delegate SupportMapFragment drives: it gives the fragment a plain view and this map. */
    IMapFragmentDelegate fragmentDelegate() {
        return proxy(IMapFragmentDelegate.class, new Values(null) {
            @Override Object handle(Object self, Method m, Object[] a) {
                switch (m.getName()) {
                    case "onInflate":
                        GoogleMapOptions options = (GoogleMapOptions) a[1];
                        if (options != null && options.getCamera() != null) camera = options.getCamera();
                        if (options != null && options.getMapType() >= 0) values.put("MapType", options.getMapType());
                        return null;
                    case "onCreateView":
                        view = new FrameLayout(((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) a[0])).getContext());
                        return ObjectWrapper.wrap(view);
                    case "getMapAsync": post(() -> ((zzap) a[0]).zza(delegate)); return null;
                    case "getMap": return delegate;
                    case "isReady": return true;
                    default: return m.getName().startsWith("on") ? null : UNHANDLED; // lifecycle calls
                }
            }
        });
    }

    private Object handleMap(Method m, Object[] a) {
        switch (m.getName()) {
            case "getCameraPosition": return camera;
            case "moveCamera": case "animateCamera": move(a[0]); return null;
            case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
                move(a[0]);
                // The callback always gets onFinish, since a move here is never interrupted; in
                // the Maps library an animation that is interrupted ends with onCancel instead.
                post(() -> call(a[a.length - 1], "onFinish"));
                return null;
            case "addMarker": case "addPolygon": case "addCircle":
                return add(m.getName(), a[0], m.getReturnType());
            case "clear": shapes.values().forEach(List::clear); return null;
            case "getUiSettings": return uiSettings;
            case "snapshot":
                Bitmap given = a[1] == null ? null : ObjectWrapper.unwrap((IObjectWrapper) a[1]);
                Bitmap bitmap = given != null ? given : Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
                // The snapshot is one flat colour over the whole bitmap, unlike the Maps library,
                // whose snapshot shows the drawn map with its tiles, markers and shapes.
                new Canvas(bitmap).drawColor(LAND_COLOR);
                post(() -> call(a[0], "onSnapshotReady", bitmap));
                return null;
            default: return UNHANDLED;
        }
    }

    List<Object> shapes(String addMethod) {
        return shapes.computeIfAbsent(addMethod, k -> new ArrayList<>());
    }

    /** Calls the listener the app set through setOn...Listener(key), if any. */
    void fire(String key, String method, Object... args) throws Exception {
        call(values.get(key), method, args);
    }

    private void move(Object update) {
        Function<MapStandIn, CameraPosition> f = ObjectWrapper.unwrap((IObjectWrapper) update);
        camera = f.apply(this);
        post(() -> {
            // Each listener is called once per move, and OnCameraMoveStartedListener is never
            // called; the Maps library reports the start of a move and calls onCameraMove
            // repeatedly while an animation runs.
            fire("OnCameraMoveListener", "onCameraMove");
            fire("OnCameraChangeListener", "onCameraChange", camera);
            fire("OnCameraIdleListener", "onCameraIdle");
        });
    }

    private Object add(String kind, Object options, Class<?> type) {
        List<Object> list = shapes(kind);
        String id = kind.substring(3).toLowerCase() + list.size();
        Object shape = proxy(type, new Values(options) {
            @Override Object handle(Object self, Method m, Object[] a) {
                switch (m.getName()) {
                    case "remove": list.remove(self); return null;
                    case "getId": return id;
                    case "zzj": case "zzb": return a.length == 0 ? (Object) System.identityHashCode(self) : (Object) (self == a[0]);
                    default: return UNHANDLED;
                }
            }
        });
        list.add(shape);
        return shape;
    }

    /** The camera that shows the bounds, with padding pixels to spare on each side of the map view. */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double density = metrics().density;
        double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double tilesWide = Math.max(1, width() - 2 * padding) / (256 * density);
        double tilesHigh = Math.max(1, height() - 2 * padding) / (256 * density);
        // Latitude is scaled evenly over 180 degrees here, while the Maps library fits the bounds
        // in its Mercator projection, so for bounds far from the equator the zoom can differ from
        // the library's.
        double zoom = Math.min(log2(tilesWide * 360 / lngSpan), log2(tilesHigh * 180 / latSpan));
        return new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(21, zoom)), 0, 0);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    /** The map view's size once laid out, else the screen's. */
    private int width() {
        // When the view has not been laid out yet, the screen size is used here, so
        // newLatLngBounds with padding still gives a camera; the Maps library throws
        // IllegalStateException for that update while the map size is 0.
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }

    private static DisplayMetrics metrics() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
    }

    interface Step { void run() throws Exception; }

    static void post(Step step) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Calls the public method of that name and arity on target, unless target is null. */
    static void call(Object target, String method, Object... args) throws Exception {
        if (target == null) return;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
                return;
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + method);
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /**
     * Answers setX(v) by storing v and getX()/isX() with the stored value, else with the same
     * getter on source (the options the app gave), else with Java's default, but never with a
     * made-up delegate. Subclasses answer other calls in handle; anything left fails, so a call
     * the stand-in does not cover shows up.
     */
    static class Values implements InvocationHandler {
        final Map<String, Object> values = new HashMap<>();
        final Object source;

        Values(Object source) {
            this.source = source;
        }

        Object handle(Object self, Method m, Object[] args) throws Exception {
            return UNHANDLED;
        }

        @Override
        public Object invoke(Object self, Method m, Object[] given) throws Throwable {
            Object[] a = given == null ? new Object[0] : given;
            String name = m.getName();
            if (m.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? self == a[0] : name.equals("hashCode") ? System.identityHashCode(self)
                        : self.getClass().getInterfaces()[0].getSimpleName() + values;
            }
            if (name.equals("asBinder")) return null;
            Object result = handle(self, m, a);
            if (result != UNHANDLED) return result;
            if (name.startsWith("set") && a.length == 1) {
                values.put(name.substring(3), a[0]);
                return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
            String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
            if (key != null && a.length == 0) {
                if (values.containsKey(key)) return values.get(key);
                try {
                    if (source != null) return source.getClass().getMethod(name).invoke(source);
                } catch (NoSuchMethodException e) {
                    // no such getter on the options: fall through to the default
                }
                Class<?> t = m.getReturnType();
                if (IInterface.class.isAssignableFrom(t)) throw new UnsupportedOperationException(m + " is not simulated");
                return t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0 : t == float.class ? (Object) 0f
                        : t == double.class ? (Object) 0d : t == long.class ? (Object) 0L : null;
            }
            throw new UnsupportedOperationException(m + " is not simulated");
        }
    }
}
