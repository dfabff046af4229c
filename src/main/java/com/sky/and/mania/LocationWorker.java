/*
 * Shares one LocationManager registration among many observers. Adding an observer starts GPS and
 * network updates on the main looper when a location permission is held. Removing the last
 * observer stops them, and so does the last one-shot observer receiving its fix. Each fix becomes
 * current and goes to a copy of the observer list taken before one-shot observers are dropped.
 * getCurrentLocation falls back to the newest last-known fix of any provider, and
 * getValidCurrentLocation rejects fixes older than VALID_TIME.
 */
package com.sky.and.mania;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 내 위치 수신기 (LocationManager).
 * 관찰자가 하나라도 있으면 GPS/네트워크 위치를 받고, 없으면 멈춘다.
 */
public class LocationWorker implements LocationListener {
	public String tag = getClass().getName();

	private static LocationWorker instance = null;

	/**
	 * A new fix is delivered only after both MIN_TIME and MIN_DISTANCE are passed, as
	 * requestLocationUpdates applies them.
	 */
	private static final long MIN_TIME = 10 * 1000;				// 위치 수신 간격 10초
	private static final float MIN_DISTANCE = 10;				// 10m
	private static final long VALID_TIME = 10 * 60 * 1000;		// 10분 이내 위치만 유효

	private Application app = null;
	private LocationManager lm = null;
	private Location current = null;
	/**
	 * Becomes true once at least one provider is registered. It stops startUpdates from
	 * registering twice and stopUpdates from removing when nothing is registered.
	 */
	private boolean requesting = false;
	private ArrayList<LocationObsInterface> observers = new ArrayList<LocationObsInterface>();
	/**
	 * Always a subset of observers; these are dropped after their next fix.
	 */
	private ArrayList<LocationObsInterface> onceObservers = new ArrayList<LocationObsInterface>();

	private LocationWorker() {
		app = doc.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationWorker getInstance() {
		// Rebuilt whenever doc.getApplication() returns a different object than the one this
		// instance was made with.
		if (instance == null || instance.app != doc.getApplication()) {
			instance = new LocationWorker();
		}
		return instance;
	}

	public static boolean hasLocationPermission(Context ctx) {
		// Either fine or coarse permission is enough.
		return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isOnGps(Context ctx) {
		LocationManager m = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (m == null)
			return false;
		try {
			return m.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 현재 위치 (받은 것이 없으면 단말의 마지막 위치)
	 */
	public Location getCurrentLocation() {
		// The lookup runs only while current is null; once a fix is stored, it is returned as is,
		// however old. Across providers, the fix with the latest getTime wins.
		if (current == null && hasLocationPermission(app)) {
			try {
				List<String> providers = lm.getAllProviders();
				for (int i = 0; i < providers.size(); i++) {
					Location l = lm.getLastKnownLocation(providers.get(i));
					if (l != null && (current == null || l.getTime() > current.getTime()))
						current = l;
				}
			} catch (SecurityException e) {
				Log.d(tag, "getLastKnownLocation : " + e.getMessage());
			}
		}
		return current;
	}

	/**
	 * 최근(10분 이내) 위치, 없으면 null
	 */
	public Location getValidCurrentLocation() {
		Location l = getCurrentLocation();
		if (l == null)
			return null;
		// Compares wall-clock time with the fix time. For example, a fix 11 minutes old gives
		// 660000 ms, which is more than 600000, so null is returned.
		if (Calendar.getInstance().getTimeInMillis() - l.getTime() > VALID_TIME)
			return null;
		return l;
	}

	public void addLocationObserver(LocationObsInterface obs) {
		addLocationObserver(obs, false);
	}

	/**
	 * @param once true 이면 다음 위치 한 번만 받고 빠진다.
	 */
	public void addLocationObserver(LocationObsInterface obs, boolean once) {
		if (obs == null)
			return;
		if (!observers.contains(obs))
			observers.add(obs);
		// Adding an already-added observer with once=false turns it back into a permanent one.
		if (once) {
			if (!onceObservers.contains(obs))
				onceObservers.add(obs);
		} else {
			onceObservers.remove(obs);
		}
		// Does nothing while already requesting. Without permission nothing starts and requesting
		// stays false, so a later add tries again.
		startUpdates();
	}

	public void removeLocationObserver(LocationObsInterface obs) {
		observers.remove(obs);
		onceObservers.remove(obs);
		if (observers.size() == 0)
			stopUpdates();
	}

	private void startUpdates() {
		if (requesting)
			return;
		if (!hasLocationPermission(app))
			return;
		try {
			List<String> providers = lm.getAllProviders();
			// Each provider is requested only if the device lists it. If neither exists,
			// requesting stays false.
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
				requesting = true;
			}
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
				requesting = true;
			}
		} catch (SecurityException e) {
			Log.d(tag, "requestLocationUpdates : " + e.getMessage());
		}
	}

	private void stopUpdates() {
		if (!requesting)
			return;
		// Removes this listener from every provider at once.
		lm.removeUpdates(this);
		requesting = false;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null)
			return;
		current = location;

		// 관찰자가 LocationChanged 안에서 자신을 빼기도 하므로 복사본으로 돈다.
		ArrayList<LocationObsInterface> targets = new ArrayList<LocationObsInterface>(observers);
		// One-shot observers are dropped before the callbacks. An observer that adds itself again
		// inside LocationChanged therefore stays registered, and startUpdates restarts the updates
		// stopped just above.
		ArrayList<LocationObsInterface> onces = new ArrayList<LocationObsInterface>(onceObservers);
		for (int i = 0; i < onces.size(); i++) {
			observers.remove(onces.get(i));
			onceObservers.remove(onces.get(i));
		}
		if (observers.size() == 0)
			stopUpdates();

		// The snapshot still holds the one-shot observers, so they get this fix once.
		for (int i = 0; i < targets.size(); i++) {
			targets.get(i).LocationChanged(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
