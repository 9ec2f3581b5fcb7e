package com.renriro;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.List;

/** The map screens' tests hand the screen this map, as Play services can't run here. */
public final class FakeMap {

    /**
     * A map without Play services: a GoogleMap over a delegate that keeps the markers added, each
     * at its options' position. The bitmap and camera factories get the same kind of delegate.
     */
    public static GoogleMap of(List<MarkerOptions> added) throws Exception {
        for (Class<?> factory : new Class<?>[] {BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Method init : factory.getDeclaredMethods()) {
                if (Modifier.isStatic(init.getModifiers()) && init.getParameterCount() == 1 && init.getParameterTypes()[0].isInterface()) {
                    init.invoke(null, fake(init.getParameterTypes()[0], added, null));
                }
            }
        }
        return new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class, added, null));
    }

    private static Object fake(Class<?> type, List<MarkerOptions> added, MarkerOptions options) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> answer = method.getReturnType();
            if (method.getName().equals("addMarker")) {
                added.add((MarkerOptions) args[0]);
                return fake(answer, added, (MarkerOptions) args[0]);
            }
            if (method.getName().equals("getPosition")) return options.getPosition();
            if (answer == boolean.class) return args != null && args.length == 1 && args[0] == proxy;
            if (answer == int.class) return System.identityHashCode(proxy);
            if (answer == float.class) return 0f;
            if (answer == String.class) return "fake";
            return answer.isInterface() ? fake(answer, added, options) : null;
        });
    }
}
