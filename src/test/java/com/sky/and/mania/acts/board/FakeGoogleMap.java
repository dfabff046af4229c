/*
 * Builds a GoogleMap whose delegate calls are answered by reflection proxies, so a test can hand
 * it to onMapReady and then read back what the screen did with it. addMarker records a FakeMarker
 * from the options and returns a proxy that reads and writes that record. moveCamera records the
 * target LatLng, and setOnMarkerClickListener keeps the listener so that click() can call it. The
 * constructor gives CameraUpdateFactory and BitmapDescriptorFactory their proxies before the map
 * exists, so camera updates built afterwards unwrap to the LatLng that moveCamera expects.
 */
package com.sky.and.mania.acts.board;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A GoogleMap as the maps service hands it to onMapReady, over java.lang.reflect.Proxy fakes of the obfuscated
 * play-services-maps 17.0.0 delegates: it keeps the markers added (title, position, snippet, info
 * window), the camera moves (the LatLng of each) and the marker click listener, which click() calls as a tap would.
 */
class FakeGoogleMap {
	/**
	 * One record is kept per addMarker call. Title and position come from the options, and snippet
	 * and infoShown change only through calls on delegate, the proxy that the click listener
	 * receives.
	 */
	static class FakeMarker {
		String title, snippet;
		LatLng position;
		boolean infoShown;
		zzt delegate;
	}

	/**
	 * Markers are kept in the order they were added.
	 */
	final List<FakeMarker> markers=new ArrayList<FakeMarker>();
	final List<LatLng> cameraMoves=new ArrayList<LatLng>();
	/**
	 * Stays null until the screen registers a listener.
	 */
	private zzar clickListener;
	final GoogleMap map;

	FakeGoogleMap() {
		CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> {
			// Only newLatLng and newLatLngZoom wrap their LatLng. Any other factory call wraps the
			// method name, and moveCamera's cast to LatLng would then throw ClassCastException.
			if(m.getName().equals("newLatLng") || m.getName().equals("newLatLngZoom")) return ObjectWrapper.wrap(a[0]);
			return ObjectWrapper.wrap(m.getName());
		}));
		// Returns a descriptor wrapping the first argument, or wrapping null when the call has no
		// arguments.
		BitmapDescriptorFactory.zza(proxy(zze.class, (p, m, a) -> ObjectWrapper.wrap(a==null?null:a[0])));
		map=new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, a) -> {
			switch(m.getName()) {
				case "addMarker": return marker((MarkerOptions)a[0]);
				case "moveCamera": cameraMoves.add((LatLng)ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper)a[0])); return null;
				case "setOnMarkerClickListener": clickListener=(zzar)a[0]; return null;
				// Calls the fake does not model return zero, false or null.
				default: return defaultValue(m.getReturnType());
			}
		}));
	}

	/** Taps a marker; returns what the listener answered. */
	boolean click(FakeMarker mk) throws Exception {
		// Throws NullPointerException if onMapReady registered no listener. The result is the
		// listener's boolean answer.
		return clickListener.zza(mk.delegate);
	}

	FakeMarker marker(String title) {
		// Linear search: the first marker with that title wins, and null comes back when none
		// matches.
		for(FakeMarker mk : markers) if(title.equals(mk.title)) return mk;
		return null;
	}

	private zzt marker(MarkerOptions o) {
		final FakeMarker mk=new FakeMarker();
		// Title and position are copied when the marker is added. Later setPosition calls replace
		// mk.position.
		mk.title=o.getTitle();
		mk.position=o.getPosition();
		mk.delegate=proxy(zzt.class, (p, m, a) -> {
			switch(m.getName()) {
				case "getPosition": return mk.position;
				case "setPosition": mk.position=(LatLng)a[0]; return null;
				case "getTitle": return mk.title;
				case "setSnippet": mk.snippet=(String)a[0]; return null;
				case "getSnippet": return mk.snippet;
				case "showInfoWindow": mk.infoShown=true; return null;
				case "hideInfoWindow": mk.infoShown=false; return null;
				// With no arguments, this returns the record's identity hash. With one argument,
				// it returns whether that argument is this very proxy.
				case "zzj": return a==null?System.identityHashCode(mk):(Object)(a[0]==p);
				default: return defaultValue(m.getReturnType());
			}
		});
		markers.add(mk);
		return mk.delegate;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> cls, InvocationHandler h) {
		return (T)Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls}, (p, m, a) -> {
			if(m.getDeclaringClass()==Object.class) {
				if(m.getName().equals("equals")) return p==a[0];
				if(m.getName().equals("hashCode")) return System.identityHashCode(p);
				return cls.getSimpleName()+"@fake";
			}
			if(m.getName().equals("asBinder")) return null;
			return h.invoke(p, m, a);
		});
	}

	/**
	 * Gives zero or false for boolean, int, float, long and double, and null for everything else,
	 * including void. A method returning another primitive type would get null and fail on
	 * unboxing.
	 */
	private static Object defaultValue(Class<?> t) {
		if(t==boolean.class) return false;
		if(t==int.class) return 0;
		if(t==float.class) return 0f;
		if(t==long.class) return 0L;
		if(t==double.class) return 0d;
		return null;
	}
}
