// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: draws one
// marker per item at its place and hands a tap on a marker to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Rect markerBounds(int index, MapView mapView) {
		Point p = mapView.toPixels(items.get(index).getPoint());
		Rect bounds = new Rect(marker.getBounds());
		bounds.offset(p.x, p.y);
		return bounds;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		Rect original = new Rect(marker.getBounds());
		for (int i = 0; i < items.size(); i++) {
			marker.setBounds(markerBounds(i, mapView));
			marker.draw(canvas);
			marker.setBounds(original);
		}
	}

	@Override
	boolean onTap(float x, float y, MapView mapView) {
		// The last item drawn lies on top, so it is asked first.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (markerBounds(i, mapView).contains((int) x, (int) y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
