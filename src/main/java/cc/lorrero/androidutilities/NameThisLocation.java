/*
 * Turns a Location into a place name, either with Android's Geocoder or with an HTTP service
 * (Google or GeoNames) whose XML reply genericReverseGeocode parses. nameThisLocation copies its
 * inputs into static fields that doNameThisLocation reads. When given a callback, it runs the
 * lookup on a new thread and returns null; otherwise it returns the name directly. When a lookup
 * fails or finds nothing, the result is a bracketed reason followed by grossGeocoder's rough
 * hemisphere text. A background lookup reads the static fields only when its thread runs, so a
 * later call can replace them first.
 */
package cc.lorrero.androidutilities;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NameThisLocation {
	private static Context globalContext;
	private static Location globalThisLocation;
	private static LocationNamer globalReverseGeocoder;
	private static NamedThisLocation globalOnLocationNamed;
	
	public enum LocationNamer {
		GOOGLE, GEONAMES, ANDROID;
	}
	
	/**
	 * Returns null whenever onLocationNamed is given, and the name otherwise.
	 */
	public static String nameThisLocation(
			final Context context, 
			final Location thisLocation, 
			final LocationNamer reverseGeocoder, 
			final String googleMapsAPIKey,
			final NamedThisLocation onLocationNamed) 
	{
		String name;
		globalContext = context;
		globalThisLocation = thisLocation;
		globalReverseGeocoder = reverseGeocoder;
		globalOnLocationNamed = onLocationNamed;
		
		if ( onLocationNamed != null ) {
			Thread namerThread = new Thread() {
				@Override
				public void run() {
					String locationName = doNameThisLocation(googleMapsAPIKey);
					// Runs on the namer thread, not the caller's thread.
					globalOnLocationNamed.onLocationNamed(locationName);
				}
			};
			
			namerThread.start();
			
			name = null;
		} else
			name =  doNameThisLocation(googleMapsAPIKey);
		
		return name;
	}
		
	
	private static String doNameThisLocation(String googleMapsAPIKey) {
		String locationName;
		
		// A null namer makes this switch throw NullPointerException.
		switch ( globalReverseGeocoder ) {
			case GOOGLE: 	locationName = googleReverseGeocode(globalContext, globalThisLocation, googleMapsAPIKey); break;
			case GEONAMES:	locationName = geonamesReverseGeocode(globalContext, globalThisLocation); break;
			case ANDROID:  	locationName = androidReverseGeocode(globalContext, globalThisLocation); break;
			default: 	locationName = null; break;
		}
		
		return locationName;
}



	/**
	 * Asks for one result and returns that Address's whole toString; any exception gives the rough
	 * name instead.
	 */
	private static String androidReverseGeocode(Context context, Location thisLocation) {
		Geocoder androidGeocoder = new Geocoder(context);
		String name;
		
		try {
			List<Address> locationNames = 
				androidGeocoder.getFromLocation(
						thisLocation.getLatitude(), 
						thisLocation.getLongitude(), 
						1);
			
			if ( locationNames.isEmpty() ) 	name = "(roughly, because geodecoding did not find any names for your location) " + grossGeocoder(thisLocation);
			else							name = locationNames.get(0).toString();
		} catch (Exception e) {
			name = "(roughly, because geodecoding could not connect) " + grossGeocoder(thisLocation);
		}
	
		return name;
	}
	
	
	/**
	 * The key is appended unencoded, and a null key becomes the text "null". The name is read from
	 * the first LocalityName element.
	 */
	private static String googleReverseGeocode(Context context, Location thisLocation, String googleMapsAPIKey) {
		return genericReverseGeocode(
				thisLocation,
				"http://maps.google.com/maps/geo?q=%f,%f&output=xml&oe=utf8&sensor=true&key=" + googleMapsAPIKey,
				"LocalityName"); 
	}

	
	/**
	 * The name is read from the first "name" element of the reply.
	 */
	private static String geonamesReverseGeocode(Context context, Location thisLocation) {
		return genericReverseGeocode(
				thisLocation, 
				"http://ws.geonames.org/findNearbyPlaceName?lat=%f&lng=%f",
				"name"
				); 
	}
	

	/**
	 * Formats the URL, sends a GET request, parses the reply as XML and returns the text of the
	 * first element named locationElementTag.
	 */
	private static String genericReverseGeocode(Location thisLocation, String urlFormat, String locationElementTag) {
		String name;

		// The %f placeholders give six decimals with a decimal point in every locale. For example,
		// 51.5 becomes "51.500000".
		String urlString = String.format(
				Locale.US,
				urlFormat, 
				thisLocation.getLatitude(), 
				thisLocation.getLongitude());
		
		// Keep the API key out of the log
		Log.i("GET NAME URL", urlString.replaceAll("key=[^&]*", "key=..."));

		try {
			URL url = new URL(urlString);
			URLConnection urlConnection = url.openConnection();

			// A non-HTTP connection returns null, not a rough name.
			if ( ! (urlConnection instanceof HttpURLConnection) ) {
				Log.e("GET NAME", "NON-HTTP CONNECTION");
				name = null;
			} else {			
				HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
				httpConnection.setRequestMethod("GET");
				httpConnection.setDoOutput(false);
				// Reads that stall for 10 seconds throw, and the outer catch turns that into the
				// general-error text.
				httpConnection.setReadTimeout(10000);

				try { httpConnection.connect(); }
				catch (IOException e) { 
					Log.e("GET NAME", "CANNOT CONNECT"); 
					return "(roughly, because geodecoding could not connect) " + grossGeocoder(thisLocation); 
				}
				
				// Any code other than 200 counts as bad, including redirects.
				if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) 	name = "(roughly, because geodecoding got a bad connection) " + grossGeocoder(thisLocation);
				else {
					InputStream xmlStream = httpConnection.getInputStream();

					// Do not resolve entities from the downloaded document
					DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
					xmlFactory.setExpandEntityReferences(false);
					try { xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); }
					catch (ParserConfigurationException e) { /* not supported by every parser */ }
					DocumentBuilder xmlBuilder = xmlFactory.newDocumentBuilder();
					Document xmlDocument = xmlBuilder.parse(xmlStream);

					xmlStream.close();
					httpConnection.disconnect();
					
					Element documentElement = xmlDocument.getDocumentElement();
					if ( documentElement == null ) 	name = "(roughly, because of a missing geodecoding document element) " + grossGeocoder(thisLocation);
					else {
						// Get a list of the nodes holding the location name
						NodeList nameNodes = documentElement.getElementsByTagName(locationElementTag);
						int nNameNodes = nameNodes.getLength();
						if ( nNameNodes < 1 )	name = "(roughly, because geodecoding did not find any names for your location) " + grossGeocoder(thisLocation);
						else {
							// The first child is usually the text node. For an empty element it is
							// null, and if it is an element, getNodeValue gives null.
							Node nameNode = nameNodes.item(0).getFirstChild();
							if ( nameNode == null ) name = "(roughly, because the place you're in has no known name) " + grossGeocoder(thisLocation);
							else	 				name = nameNode.getNodeValue();
						}
					}
				}	
			}

		} catch (Exception e) {
			// Covers malformed URLs, read failures and XML parse errors alike.
			name = "(roughly, because of a general error while geodecoding) " + grossGeocoder(thisLocation);
		}

		return name;
	}


	/**
	 * Builds the text from the signs of latitude and longitude. Examples: (0,0) gives "the equator
	 * on the Greenwich meridian"; (45,10) gives "the northeastern hemisphere"; (10,-20) gives "the
	 * northern tropics in the western hemisphere"; (45,0) gives "the northern hemisphere on the
	 * Greenwich meridian".
	 */
	private static String grossGeocoder(Location thisLocation) {
		String locationDescription = "the ";

		String northSouthConjunction;
		String eastWestConjunction;
		
		if ( thisLocation.getLatitude() == 0 ) {
			locationDescription += "equator";
			eastWestConjunction = " in the ";
			northSouthConjunction = " on the ";
		} else {
			if ( thisLocation.getLatitude() > 0 )	locationDescription += "north";
			else									locationDescription += "south";
			
			eastWestConjunction = "";
			northSouthConjunction = "ern hemisphere on the ";
			
			// Strict test, so a latitude of exactly 23 or -23 is not in the tropics.
			if ( Math.abs(thisLocation.getLatitude()) < 23) {
				locationDescription += "ern tropics";
				eastWestConjunction = " in the ";
				northSouthConjunction = " on the ";
			}
		}
		
		if ( thisLocation.getLongitude() == 0 ) {
			locationDescription += northSouthConjunction + "Greenwich meridian";
		} else {
			locationDescription += eastWestConjunction;
			
			if ( thisLocation.getLongitude() > 0 ) 	locationDescription += "eastern";
			else									locationDescription += "western";
			
			locationDescription += " hemisphere";
		}
		
		return locationDescription;
	}
}
