// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: something
// the MapView draws over its plain background and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	void draw(Canvas canvas, MapView mapView) {
	}

	boolean onTap(float x, float y, MapView mapView) {
		return false;
	}
}
