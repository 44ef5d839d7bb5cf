/*
 * Shows dives or sites as flag markers on a satellite map. onCreate reads from the intent a flat
 * list of latitude/longitude pairs in microdegrees and a matching list of title/snippet pairs,
 * then centres and zooms the map and hands the points to addOverlayPoints.
 * combineCloseDivesOrSites folds points that lie close to an earlier point into that marker's
 * snippet, removing them from both lists in place. When large_flag_index is given, that one point
 * gets a large flag and the others get small ones.
 */
package cc.lorrero.scubalog;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SCUBALogMaps extends MapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps);
		
		MapView map = (MapView) findViewById(R.id.mapview);
		map.setBuiltInZoomControls(true);
		map.setSatellite(true);
		MapController controller = map.getController();
		
		ArrayList<Integer> latlongs = getIntent().getIntegerArrayListExtra("cc.lorrero.scubalog.latlongs");
		ArrayList<String> titleSnippet = getIntent().getStringArrayListExtra("cc.lorrero.scubalog.titlesnippets");
		// large_flag_index indexes the flat lists directly, so it must be the even position of a
		// latitude; -1 means no point is singled out.
		int large_flag_index = getIntent().getIntExtra("cc.lorrero.scubalog.large_flag_index", -1);
		// The returned array holds centre latitude, centre longitude, latitude span and longitude
		// span, in that order, all in microdegrees.
		int [] center_n_span = getLatLongCenterAndSpan(latlongs, large_flag_index);
		
		controller.zoomToSpan(center_n_span[2], center_n_span[3]);
		controller.animateTo(new GeoPoint(center_n_span[0],center_n_span[1]));
		
		if (large_flag_index >= 0) {
			ArrayList<String> large_titleSnippet = new ArrayList<String>();
			ArrayList<Integer> large_latlong = new ArrayList<Integer>();
			// The chosen pair is copied out and then removed from both lists, higher index first,
			// so the lower index still points at the right element.
			large_latlong.add(latlongs.get(large_flag_index));
			large_latlong.add(latlongs.get(large_flag_index+1));
			latlongs.remove(large_flag_index+1);
			latlongs.remove(large_flag_index);
			large_titleSnippet.add(titleSnippet.get(large_flag_index));
			large_titleSnippet.add(titleSnippet.get(large_flag_index+1));
			titleSnippet.remove(large_flag_index+1);
			titleSnippet.remove(large_flag_index);
			// Merging from index 0 scans every remaining point, so points near the large flag join
			// its snippet and are dropped from the small-flag set.
			large_titleSnippet.set(1, combineCloseDivesOrSites(large_latlong.get(0), large_latlong.get(1),
															large_titleSnippet.get(0), large_titleSnippet.get(1),
															latlongs, titleSnippet, 0));
			if (latlongs.size() > 0)	// Don't draw if only large left
				addOverlayPoints(latlongs, titleSnippet, R.drawable.small_scuba_flag);
			addOverlayPoints(large_latlong, large_titleSnippet, R.drawable.large_scuba_flag);
		}
		else {
			addOverlayPoints(latlongs, titleSnippet, R.drawable.large_scuba_flag);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
	    // Ignore orientation change because we will handle it
	    super.onConfigurationChanged(conf);
	}	
	
	/**
	 * Expects an even number of entries, since each pass of the loop takes two. The min and max
	 * start at the opposite ends of the valid microdegree ranges, so the first point sets every
	 * bound. The span is the bounding box widened by 10% but never smaller than the single-dive
	 * span resources; for example, latitudes 10,000,000 and 10,200,000 give a centre of 10,100,000
	 * and a span of 220,000 unless the resource is larger.
	 */
	private int[] getLatLongCenterAndSpan(ArrayList<Integer> latlongs, int single_dive_index) {
		int max_lat = -90000000;
		int min_lat = 90000000;
		int max_long = -180000000;
		int min_long = 180000000;
		int [] return_value = new int[4];
		int single_dive_lat_span = getResources().getInteger(R.integer.single_dive_map_lat_span);
		int single_dive_long_span = getResources().getInteger(R.integer.single_dive_map_long_span);

		if (single_dive_index < 0) {
			Iterator<Integer> it = latlongs.iterator();
			while (it.hasNext()) {
				int latitude = it.next();
				int longitude = it.next();
				min_lat = Math.min(min_lat, latitude);
				max_lat = Math.max(max_lat, latitude);
				min_long = Math.min(min_long, longitude);
				max_long = Math.max(max_long, longitude);
			}
			// With an empty list the bounds keep their start values, so the centre comes out as
			// 0,0 and the negative extents lose to the single-dive spans.
			return_value[0] = (max_lat + min_lat) / 2;
			return_value[1] = (max_long + min_long) / 2;
			return_value[2] = Math.max(single_dive_lat_span, (int)((max_lat - min_lat) * 1.1));
			return_value[3] = Math.max(single_dive_long_span, (int)((max_long - min_long) * 1.1));
		}
		else {
			// For a single chosen point the map centres on it and uses the fixed spans, whatever
			// the other points are.
			return_value[0] = latlongs.get(single_dive_index);
			return_value[1] = latlongs.get(single_dive_index + 1);
			return_value[2] = single_dive_lat_span;
			return_value[3] = single_dive_long_span;
		}
		return return_value;
	}

	/**
	 * Builds a new overlay on each call, with one marker icon for all of its points; onCreate
	 * calls it twice to layer small and large flags.
	 */
	public void addOverlayPoints(ArrayList<Integer> latlongs, ArrayList<String> titleSnippet, int flag_icon) {

		MapView map = (MapView) findViewById(R.id.mapview);
		List<Overlay> mapOverlays = map.getOverlays();
		Drawable marker = getResources().getDrawable(flag_icon);
		// These bounds put the icon's bottom-left corner on the point, so the flag rises above and
		// to the right of the location.
		marker.setBounds(0, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth(), 0);
	   
		SCUBALogMapsOverlay itemizedoverlay = new SCUBALogMapsOverlay(this, marker);
		int index = 0;
		// index moves by two for each marker; the merge step removes points from these same lists,
		// so the loop bound shrinks and merged points never get a marker of their own.
		while ((index < latlongs.size()) && (index < titleSnippet.size())) {
			int latitude = latlongs.get(index++);
			int longitude = latlongs.get(index++);
			// index has already moved past the pair, so index-2 and index-1 are this point's title
			// and snippet.
			String title = titleSnippet.get(index-2);
			String snippet = titleSnippet.get(index-1);
			// Passing the next pair's index means only later points are compared, so earlier
			// markers are never changed.
			snippet = combineCloseDivesOrSites(latitude, longitude, title, snippet, latlongs, titleSnippet, index);
			
            OverlayItem overlayitem = new OverlayItem(new GeoPoint(latitude, longitude), title, snippet);
            itemizedoverlay.addOverlayItem(overlayitem);
		}
		mapOverlays.add(itemizedoverlay);
		
	}

	// Merges later points that are very close, or close with the same title, into the snippet and removes them
	private String combineCloseDivesOrSites(int latitude, int longitude, String title, String snippet,
			ArrayList<Integer> latlongs, ArrayList<String> titleSnippet, int index) {
		// distanceBetween writes its result in metres into distance[0], so a one-element array is
		// reused for every comparison.
		float [] distance = new float[1];
		int very_close_distance = getResources().getInteger(R.integer.very_close_dive_distance_m);
		int close_distance = getResources().getInteger(R.integer.close_dive_distance_m);
		while ((index < latlongs.size()) && (index < titleSnippet.size())) {
			// The stored microdegrees are divided by 1,000,000 to give the degrees that
			// distanceBetween expects.
			Location.distanceBetween((double)latitude/1000000.0,   (double)longitude/1000000.0,
					(double)latlongs.get(index)/1000000.0, (double)latlongs.get(index+1)/1000000.0, distance);
			// A point merges if it lies within the very-close distance, or within the wider close
			// distance and has the same title; with a null title only the first test can match.
			if ( (distance[0] < very_close_distance)
				|| ((distance[0] < close_distance)
					&& (title != null) && (title.equals(titleSnippet.get(index))) )) {
				// The merged point adds its snippet on a new line, with its title in brackets when
				// the titles differ, so Dive 3 becomes Dive 3, then Dive 7 (Reef B) on the next
				// line.
				snippet = snippet + "\n" + titleSnippet.get(index+1);
				if( (title != null) && (titleSnippet.get(index) != null) && (!title.equals(titleSnippet.get(index)))) {
					snippet = snippet + " (" + titleSnippet.get(index) + ")";
				}
				// The higher index is removed first and index does not advance, so the next pair
				// slides into the same position and is checked next.
				latlongs.remove(index+1);
				latlongs.remove(index);
				titleSnippet.remove(index+1);
				titleSnippet.remove(index);
			}
			else {
				// No merge, so skip to the next pair.
				index += 2;
			}
		}
		return snippet;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is ever drawn on this map.
		return false;
	}

}
