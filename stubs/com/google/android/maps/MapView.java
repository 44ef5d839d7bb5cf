// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves. It draws no
// map tiles: a plain sea-blue background with each overlay's markers placed within the centre
// and span that the controller set, and a tap handed to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int latSpanE6 = 1;
	private int lonSpanE6 = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(33, 150, 243));
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return latSpanE6;
	}

	public int getLongitudeSpan() {
		return lonSpanE6;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	void setSpan(int latSpanE6, int lonSpanE6) {
		this.latSpanE6 = Math.max(1, latSpanE6);
		this.lonSpanE6 = Math.max(1, lonSpanE6);
		invalidate();
	}

	/** Where a place lies on the view: north up, the span filling the view. */
	public Point toPixels(GeoPoint point) {
		long dx = (long) (point.getLongitudeE6() - center.getLongitudeE6()) * getWidth() / lonSpanE6;
		long dy = (long) (point.getLatitudeE6() - center.getLatitudeE6()) * getHeight() / latSpanE6;
		return new Point((int) (getWidth() / 2 + dx), (int) (getHeight() / 2 - dy));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(event.getX(), event.getY(), this)) {
					return true;
				}
			}
		}
		return true;
	}
}
