/*
 * Receives each new location that LocationWorker passes to its observers.
 */
package com.sky.and.mania;

import android.location.Location;

public interface LocationObsInterface {

	public void LocationChanged(Location location);

}
