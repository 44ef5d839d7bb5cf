// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: sets the
// MapView's centre and span.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.setSpan(latSpanE6, lonSpanE6);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
