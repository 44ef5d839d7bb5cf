/*
 * Finds the device's position once and hands it to a LocatedMe callback, keeping all search state
 * in static fields so each new call to locateMe replaces the previous search. startLocator sets
 * accuracy thresholds, tries the last known fix of GPS, then network, then one other provider, and
 * registers the shared listener on each provider whose cached fix is not good enough. Every fix,
 * cached or live, passes through saveRecentAndAccurateLocation: a recent fix within
 * desiredAccuracy stops the search and is reported, while a recent fix within acceptableAccuracy
 * is kept as a fallback. If a time limit was given, timedOut stops the search and reports that
 * fallback or null.
 */
package cc.lorrero.androidutilities;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Date;
import java.util.List;

public class LocateMe {
	private static long desiredAccuracy;
	/**
	 * Fallback threshold in meters; 0 means no fallback is ever kept. It is static, so it keeps
	 * its old value if startLocator assigns none.
	 */
	private static long acceptableAccuracy;
	/**
	 * The latest recent fix within acceptableAccuracy, not the most accurate one; each qualifying
	 * fix overwrites it.
	 */
	private static Location acceptableLocation;
	private static Context inThisContext;
	private static LocationManager locationManager;
	private static LocatedMe onLocatedCallback;
	
	/**
	 * Once true, startLocator tries no further providers and arms no timer.
	 */
	private static boolean foundWhereIAm;
	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class, so
	 * timedOut runs on that thread.
	 */
	private static Handler myHandler = new Handler();
	
	private static final Runnable timedOut = new Runnable(){
		@Override
		public void run() {
			stopLocator();
			
			if ( acceptableLocation != null )
				reportLocation(acceptableLocation);	
			else
				reportLocation(null);
		}
	};
	
	
	
	/**
	 * One shared instance, so the single removeUpdates call in stopLocator unregisters it from
	 * every provider it was registered on.
	 */
	private static final LocationListener locationListener= new LocationListener() {
		@Override public void onLocationChanged(Location newLocation)	    				 
			{ saveRecentAndAccurateLocation(newLocation);					}
		@Override public void onProviderDisabled(String provider) 	{ }
		@Override public void onProviderEnabled(String provider) 	{ }
		@Override public void onStatusChanged(String provider, int status, Bundle extras)  { }
	};	

	
	/**
	 * timeLimit is in seconds; 0 or less sets no timer. The callback can run before this method
	 * returns, when no provider is enabled or a cached fix is good enough.
	 */
	public static void locateMe			
		(Context context, 
		 long timeLimit, 
		 long userDesiredAccuracy,	// minimum accuracy value in meters, or 0 for the defaults from the resources
		 LocatedMe newOnLocatedCallback) {
		
		// Cleared so that a fix or fallback from an earlier search cannot be reported for this
		// one.
		foundWhereIAm = false;
		acceptableLocation = null;
		onLocatedCallback = newOnLocatedCallback;
		inThisContext = context;
		locationManager =  (LocationManager) inThisContext.getSystemService(Context.LOCATION_SERVICE);
		startLocator(timeLimit, userDesiredAccuracy);
	}


	private static void startLocator(long timeLimit, long userDesiredAccuracy) {
		// Find out about which locators are available
		List<String> locators = locationManager.getProviders(true);
		boolean gpsAvailable=false;
		boolean networkAvailable=false;
		
		if ( locators.isEmpty() ) {
			// Nothing can locate: reported once, and no time limit is set to report it again
			stopLocator();
			reportLocation(null);
			return;
		}
		
		for (String aProvider:locators) {
			if ( aProvider.equals(LocationManager.GPS_PROVIDER)	) gpsAvailable = true;
			if ( aProvider.equals(LocationManager.NETWORK_PROVIDER)	) networkAvailable = true;
		}
		
		String bestLocationProvider;
		bestLocationProvider = locationManager.getBestProvider(new Criteria(), true);
		// GPS and network are tried by name below, so the best provider is kept only when it is
		// some third provider.
		if ( bestLocationProvider != null && (bestLocationProvider.equals(LocationManager.GPS_PROVIDER) || bestLocationProvider.equals(LocationManager.NETWORK_PROVIDER)))
			bestLocationProvider = null;	
		
		// Stop the locator if its already running
		stopLocator();
		
		//Set the desired and acceptable accuracies, 
		if ( userDesiredAccuracy > 0 ) {
			// A caller's value disables the fallback. For example, with 50, only fixes under 50 m
			// or without an accuracy are reported, and a timeout reports null.
			desiredAccuracy = userDesiredAccuracy;	
			acceptableAccuracy = 0;
		} else {
			if ( gpsAvailable ) 			desiredAccuracy = inThisContext.getResources().getInteger(R.integer.close_distance_gps_m);
			else if ( networkAvailable )	desiredAccuracy = inThisContext.getResources().getInteger(R.integer.close_distance_network_m);
			else 							desiredAccuracy = inThisContext.getResources().getInteger(R.integer.close_distance_other_m);
			
			// Later lines override earlier ones: another provider gives the other distance, else
			// network, else GPS.
			if ( gpsAvailable ) 			acceptableAccuracy = inThisContext.getResources().getInteger(R.integer.close_distance_gps_m);
			if ( networkAvailable )			acceptableAccuracy = inThisContext.getResources().getInteger(R.integer.close_distance_network_m);
			if ( bestLocationProvider != null )	acceptableAccuracy = inThisContext.getResources().getInteger(R.integer.close_distance_other_m);
		}
		
		
		// Look for some valid old locations, otherwise listen for new ones
		if ( !foundWhereIAm && gpsAvailable )
			foundWhereIAm = getLastOrNewLocation(LocationManager.GPS_PROVIDER);
		// Each provider is tried only while nothing has been reported, and listeners started for
		// earlier providers keep running.
		if ( !foundWhereIAm && networkAvailable)
			foundWhereIAm = getLastOrNewLocation(LocationManager.NETWORK_PROVIDER);
		if ( !foundWhereIAm && bestLocationProvider != null) 
			foundWhereIAm = getLastOrNewLocation(bestLocationProvider);
		
		
		// Set the timed-out callback
		if ( !foundWhereIAm && timeLimit > 0 )
			limitLocationSearchTime(timeLimit);
	}
	
	
	
	/**
	 * Returns true only when the cached fix was reported. Otherwise it starts listening, and a
	 * cached fix may still have been stored as the fallback.
	 */
	private static boolean getLastOrNewLocation(String locationProvider) {
		boolean found = false;
		Location lastLocation;
		lastLocation = 	locationManager.getLastKnownLocation(locationProvider);
		if ( lastLocation != null ) {
			if ( saveRecentAndAccurateLocation(lastLocation) )
				found = true;
			else 
				startListeningTo(locationProvider);
		}
		else
			startListeningTo(locationProvider);
			
		return found;
		
	}
	
	private static void startListeningTo(String locationProvider) {
		locationManager.requestLocationUpdates(
				locationProvider, 
				inThisContext.getResources().getInteger(R.integer.time_between_location_updates_ms), 
				inThisContext.getResources().getInteger(R.integer.distance_between_location_updates_m), 
				locationListener);
	}

	
	//Stop the locator after a specified time (in seconds) and report the acceptable location, if any
	public static void limitLocationSearchTime(long locationSearchTimeLimit) {
		// Removing first leaves a single pending timeout. For example, 30 posts it 30000 ms ahead.
		myHandler.removeCallbacks(timedOut);
		myHandler.postDelayed(timedOut, locationSearchTimeLimit*1000);
	}
	
	/**
	 * Needs locateMe to have run first, since locationManager is set there.
	 */
	public static void stopLocator() {
		myHandler.removeCallbacks(timedOut);
		locationManager.removeUpdates(locationListener);
	}
	
	
	private static void reportLocation(Location thisLocation) {
		onLocatedCallback.onLocated(thisLocation);
	}
	
	
	private static boolean saveRecentAndAccurateLocation(Location thisLocation) {
		boolean saved = true;
		// The search is stopped before reporting, so a callback that starts a new search keeps its
		// new listener.
		if ( recent(thisLocation) && accurate(thisLocation, desiredAccuracy) ) {  
			stopLocator();
			
			foundWhereIAm = true;
			reportLocation(thisLocation);
		} else {
			if ( acceptableAccuracy > 0 && recent(thisLocation) && accurate(thisLocation, acceptableAccuracy) )
				acceptableLocation = thisLocation;
				
			saved = false;
		}
		
		return saved;
	}
	
	private static boolean recent(Location location) {
		// Age is device time minus fix time in ms; a fix exactly short_time_ms old counts as
		// stale.
		return ( (new Date()).getTime() - location.getTime() < inThisContext.getResources().getInteger(R.integer.short_time_ms) );
	}
	
	
	private static boolean accurate(Location location, long thisDesiredAccuracy) {
		// A fix without an accuracy passes. The comparison is strict, so an accuracy of 50 fails a
		// 50 m threshold.
		return !location.hasAccuracy() || location.getAccuracy() < thisDesiredAccuracy;
	}
}
