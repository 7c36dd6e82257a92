package stubs.shadows;

import androidx.fragment.app.Fragment;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.internal.maps.zzh;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzw;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for SupportMapFragment's map loading, which cannot run here: the fragment's helper
 * (SupportMapFragment$zzb) loads the map renderer from the Play services app. Here it hands the
 * fragment a MapStandIn instead and initializes CameraUpdateFactory and BitmapDescriptorFactory, so
 * a layout with a SupportMapFragment inflates, shows a plain view and answers getMapAsync (posted on
 * the main looper). The fragment's own lifecycle code runs unchanged.
 */
@Implements(className = "com.google.android.gms.maps.SupportMapFragment$zzb")
public class ShadowSupportMapFragment {
    static final class Last { MapStandIn map; }

    @RealObject private Object helper;

    /**
     * A map is always made, whatever status setStatus gave, where the real fragment shows a Play
     * services error in place of the map when that check fails.
     */
    @Implementation
    protected void createDelegate(OnDelegateCreatedListener<LifecycleDelegate> listener) throws Exception {
        CameraUpdateFactory.zza(MapStandIn.CAMERA_UPDATES);
        BitmapDescriptorFactory.zza(MapStandIn.ICONS);
        MapStandIn map = new MapStandIn();
        PerTest.get(Last.class, Last::new).map = map;
        Fragment fragment = ReflectionHelpers.getField(helper, "fragment");
        listener.onDelegateCreated(ReflectionHelpers.callConstructor(
                Class.forName("com.google.android.gms.maps.SupportMapFragment$zza").asSubclass(LifecycleDelegate.class),
                ClassParameter.from(Fragment.class, fragment),
                ClassParameter.from(IMapFragmentDelegate.class, map.fragmentDelegate())));
        // getMapAsync calls made before the map existed wait in this list.
        List<OnMapReadyCallback> waiting = ReflectionHelpers.getField(helper, "zzbf");
        for (OnMapReadyCallback callback : waiting) {
            MapStandIn.post(() -> callback.onMapReady(map.map));
        }
        waiting.clear();
    }

    private static MapStandIn last() {
        MapStandIn map = PerTest.get(Last.class, Last::new).map;
        if (map == null) throw new IllegalStateException("no map fragment has been created in this test");
        return map;
    }

    /** A GoogleMap on the map of the SupportMapFragment created last in this test, or null. */
    public static GoogleMap getLastMap() {
        MapStandIn map = PerTest.get(Last.class, Last::new).map;
        return map == null ? null : map.map;
    }

    /** Taps the last map at point: calls the OnMapClickListener the app set, if any. */
    public static void clickMap(LatLng point) throws Exception {
        last().fire("OnMapClickListener", "onMapClick", point);
    }

    /** The markers on the last map, oldest first. */
    public static List<Marker> getMarkers() {
        return shapes("addMarker", d -> new Marker((zzt) d));
    }

    public static List<Polygon> getPolygons() {
        return shapes("addPolygon", d -> new Polygon((zzw) d));
    }

    public static List<Circle> getCircles() {
        return shapes("addCircle", d -> new Circle((zzh) d));
    }

    /** How marker's icon was made, e.g. "defaultMarker:240.0" or "resource:2131230890"; null if none. */
    public static String iconOf(Marker marker) {
        Object delegate = ReflectionHelpers.getField(marker, "zzdm");
        MarkerOptions options = (MarkerOptions) ((MapStandIn.Values) Proxy.getInvocationHandler(delegate)).source;
        return options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zzb());
    }

    private static <T> List<T> shapes(String addMethod, Function<Object, T> wrap) {
        return last().shapes(addMethod).stream().map(wrap).collect(Collectors.toList());
    }
}
