/*
 * Receives a LocateMe result: a Location, or null when none was found.
 */
package cc.lorrero.androidutilities;

import android.location.Location;

public interface LocatedMe {
	public abstract void onLocated(Location thisLocation);
}
