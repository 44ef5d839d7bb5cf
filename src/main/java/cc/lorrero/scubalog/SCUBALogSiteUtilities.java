package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/** @brief A class for processing SCUBA log sites. 
 */
public class SCUBALogSiteUtilities {

	private Activity theActivity;	// The activity that created this object.
	private SCUBALogUtilities utility;
	private int dbSiteNumber;
	private String dbSiteName;
	
	/** @brief Constructor.
	 * @param activity
	 * @param utility
	 * @param intent
	 */
	public SCUBALogSiteUtilities(Activity activity, SCUBALogUtilities utility, Intent intent) {
		theActivity = activity;
		this.utility = utility;
		
		if (intent != null) {
			// A missing extra gives -1. A null intent leaves the number at 0, which saveSiteToDB
			// treats as "add a new site".
			dbSiteNumber = intent.getIntExtra("cc.lorrero.scubalog.db_site_number", -1);   
           	dbSiteName = intent.getStringExtra("cc.lorrero.scubalog.display_site_name");
		}
	}

	/** @brief Sets the initial values for a dialog box that displays all information about a site.
	 * @param forActivity The activity these values will be used for; either SITE or SITE_DETAILS.
	 * @param intent An intent with any site values that should be used for the dialog box.
	 * @param forEditing true if the site is being edited.
	 * @return true if the values were set properly
	 */
	public boolean setInitialValues(int forActivity, Intent intent, boolean forEditing) {

		boolean setSuccessful = true;  // assume all values are set properly

		if (forEditing) {
			// the GPS buttons will tell the user they were selected
			utility.setLatLongHint(R.id.site_latitude);
			utility.setLatLongHint(R.id.site_longitude);
		}

		// save the site number and name, in case we recreate the activity when there is no site
		dbSiteNumber = intent.getIntExtra("cc.lorrero.scubalog.db_site_number", dbSiteNumber);
		// Unlike the number, the name has no fallback and becomes null when the extra is absent.
		dbSiteName = intent.getStringExtra("cc.lorrero.scubalog.display_site_name");

		// Precedence is site number, then site name, then parcels in the intent. A positive number
		// wins even when a name is also present.
		if (dbSiteNumber > 0) {
			// we got a site number which means we came from "Edit Site"
			if (!setInitialValuesFromDBForSiteNumber(forActivity, dbSiteNumber)) {
				utility.makeToast("ERROR: No site number " + dbSiteNumber, Toast.LENGTH_LONG);
				setSuccessful = false;
			}
		} else if (dbSiteName != null) {
			// same as above, but from Sites list view
			if (!setInitialValuesFromDBForSiteName(forActivity, dbSiteName)) {
				utility.makeToast("No site named \"" + dbSiteName + "\"", Toast.LENGTH_SHORT);
				setSuccessful = false;
			}
		} else {
			// if there's a site parcel in the intent, we started the activity from Edit Site or Edit Site from dive. In any event,
			// get the values from the parcel, and possibly update the database if the parcel came from Edit Site
			// if there's a dive parcel too, get it and set the coordinates
			setSuccessful = setInitialValuesFromParcelsInIntent(forActivity, intent);
		}
				
		return setSuccessful;
	}

	/** @brief Given a site number, pulls it from the DB and sets the screen values
	 * @param forActivity The activity these values will be used for; either SITE or SITE_DETAILS.
	 * @param site_number The site number whose parcel contains values to set
	 * @return true if the values were set properly
	 */
	public boolean setInitialValuesFromDBForSiteNumber(int forActivity, int site_number) {

    	boolean setSuccessful = false;

    	// Zero or negative numbers return false without opening the database.
    	if (site_number > 0) {
    		// open the site database
    		SCUBALogDBAdapter siteDB = new SCUBALogDBAdapter(theActivity);
    		siteDB.open();
    		// returns a parcel
    		SCUBALogSiteParcel siteParcel = siteDB.fetchSiteParcel(site_number);
    		// The database is closed before the screen is filled; everything needed is already in
    		// the parcel.
    		siteDB.close();
    		if (siteParcel != null) {
    			setSuccessful = setInitialValuesFromSiteParcel(forActivity, siteParcel);
    		}
    	}
    	return setSuccessful;
    }

	/** @brief Given a site name, pulls it from the DB and sets the screen values
	 * @param forActivity The activity these values will be used for; either SITE or SITE_DETAILS.
	 * @param site_name The site name whose parcel contains values to set
	 * @return true if the values were set properly
	 */
	public boolean setInitialValuesFromDBForSiteName(int forActivity, String site_name) {

    	boolean setSuccessful = false;

    	if (site_name != null) {
    		// open the site database
    		SCUBALogDBAdapter siteDB = new SCUBALogDBAdapter(theActivity);
    		siteDB.open();
    		// returns a parcel
    		SCUBALogSiteParcel siteParcel = siteDB.fetchSiteParcel(site_name);
    		siteDB.close();
    		if (siteParcel != null) {
    			// Keeps the found number so a later saveSiteToDB updates this row instead of
    			// adding one.
    			dbSiteNumber = siteParcel.siteNumber;
    			setSuccessful = setInitialValuesFromSiteParcel(forActivity, siteParcel);
    		}
    	}
    	return setSuccessful;
    }

	/** @brief Sets the initial values for a dialog box that displays all information about a site. The initial
	 * values come from the parcels in an intent. If there's a SITE parcel, the values from it go directly into
	 * the dialog. If there's a DIVE parcel, some site fields are then set from it.
	 * @param forActivity The activity these values will be used for; either SITE or SITE_DETAILS.
	 * @param intent The intent with the parcel(s).
	 * @return true if the values were set properly
	 */
	public boolean setInitialValuesFromParcelsInIntent(int forActivity, Intent intent) {

		boolean setSuccessful = true;

		// get the site parcel and set the values from it or make a new site
		SCUBALogSiteParcel siteParcel = intent.getParcelableExtra("cc.lorrero.scubalog.site_parcel");

		// If there's no site, make a new one. If there is a site without a site number, turn it into a new one too.
		if (siteParcel == null) {
			// make a new site
			siteParcel = new SCUBALogSiteParcel();
			makeIntoNewSite(siteParcel);
		} else if (dbSiteNumber == 0) {
			makeIntoNewSite(siteParcel);
		}
		setSuccessful = setInitialValuesFromSiteParcel(forActivity, siteParcel);

		// now get the dive parcel and set its values
		SCUBALogDiveParcel diveParcel = intent.getParcelableExtra("cc.lorrero.scubalog.selected_dive_for_site");
		// in this case, we don't create a new dive if there isn't one
		if (diveParcel != null) {
			setFieldsFromDiveParcel(diveParcel);
		}
		return setSuccessful;
	}
	/** @brief Clears a site parcel and gives it the next free site number
	 * @param siteParcel A pre-constructed parcel that will be modified to be a new site
	 */
	private void makeIntoNewSite(SCUBALogSiteParcel siteParcel) {
		// 1 is the number a new site gets when the database has no sites.
		siteParcel.siteNumber = 1;
		siteParcel.name = null;
		// 91 and 181 lie outside the valid latitude and longitude ranges and mark "no position".
		// makeSiteParcel uses the same values.
		siteParcel.latitude = 91.0;
		siteParcel.longitude = 181.0;
		siteParcel.type = null;
		siteParcel.minDepth = null;
		siteParcel.maxDepth = null;
		siteParcel.avgDepth = null;
		siteParcel.notes = null;
		// Location, dive shop, boat/shore, visibility, temperature, water and measureIn are not
		// reset here.
		siteParcel.photos = null;
		// now get the next site number after the last one in the database
		SCUBALogDBAdapter siteDB = new SCUBALogDBAdapter(theActivity);
		siteDB.open();
		Cursor cursor = siteDB.fetchAllSites();
		if ((cursor != null) && (cursor.getCount() > 0 )) {
			// The new number is the last row's site_number plus one, e.g. a last row of 12 gives
			// 13.
			cursor.moveToLast();
		    int numberColumnIndex = cursor.getColumnIndex("site_number");
		    siteParcel.siteNumber = cursor.getInt(numberColumnIndex) + 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		siteDB.close();
	}
	
	/** @brief Sets the initial values for a dialog box that displays all information about a site.
	 * @param forActivity The activity these values will be used for; either SITE or SITE_DETAILS.
	 * @param siteParcel The parcel with all site values that set the dialog's values.
	 * @return true if the values were set properly
	 */
	public boolean setInitialValuesFromSiteParcel(int forActivity, SCUBALogSiteParcel siteParcel) {

		boolean setSuccessful = false;

		// got a site parcel that has values to set
		if (siteParcel != null) {
			
			setSuccessful = true; // no longer assume we had problems
			
			// see if a measurement system was supplied or can be guessed
			setSiteMeasures(siteParcel);
			
			// display the site number with the site number prefix in front of it, then the site name and location
			utility.setTextField(R.id.site_number, String.format("%s %d", theActivity.getString(R.string.site_number_prefix), siteParcel.siteNumber));
			utility.setTextField(R.id.site_name, siteParcel.name);
			utility.setTextField(R.id.site_location, siteParcel.location);
            
			// set the latitude and longitude. If it's not valid, remove the map button
            if (!utility.setLatLongFields(R.id.site_latitude, siteParcel.latitude, R.id.site_longitude, siteParcel.longitude) && (forActivity == SCUBALogGlobals.ACTIVITY_SITE_DISPLAY)) {
                LinearLayout siteLine = (LinearLayout) theActivity.findViewById(R.id.site_location_line);
                Button mapButton = (Button) theActivity.findViewById(R.id.site_map);
                siteLine.removeView(mapButton);
            }
           
            utility.setTextField(R.id.site_dive_shop, siteParcel.diveShop);
            utility.setTextField(R.id.site_boat_shore, siteParcel.boatShore);
            
            // Set the measurement system based on the value saved away
            int[] buttonIDs = {R.id.site_measure_in_imperial, R.id.site_measure_in_metric};
            utility.setRadioButton(buttonIDs, siteParcel.measureIn);
            
            utility.setTextField(R.id.site_type, siteParcel.type);
            utility.setTextField(R.id.site_min_depth, siteParcel.minDepth);
            utility.setTextField(R.id.site_max_depth, siteParcel.maxDepth);
            utility.setTextField(R.id.site_avg_depth, siteParcel.avgDepth);
            utility.setTextField(R.id.site_visibility, siteParcel.visibility);
            utility.setTextField(R.id.site_temperature, siteParcel.temperature);
            utility.setTextField(R.id.site_water_condition, siteParcel.water);
            utility.setTextField(R.id.site_notes, siteParcel.notes);
            
            // set photos in the gallery
			utility.clearImagesFromGallery(R.id.site_photos);
            // A null photo list adds nothing.
            for (int photo_index = 0; (siteParcel.photos != null) && (photo_index < siteParcel.photos.size()); photo_index++) {
            	// add photos, suppressing toasts if an image can't be displayed
            	utility.addImageToGallery(siteParcel.photos.elementAt(photo_index), R.id.site_photos, false);
            }			
		}
		
		return setSuccessful;
	}
	
	/** @brief Sets some site fields from a dive parcel
	 * @param diveParcel The parcel with the values for the dive
	 */
	public void setFieldsFromDiveParcel(SCUBALogDiveParcel diveParcel) {
        
        // set site name, latitude, longitude, dive shop, and boat/shore
        utility.setTextField(R.id.site_name, diveParcel.site);                
        // The validity result is ignored here, so the map button is left alone.
        utility.setLatLongFields(R.id.site_latitude, diveParcel.latitude, R.id.site_longitude, diveParcel.longitude);
        utility.setTextField(R.id.site_dive_shop, diveParcel.diveShop);
        utility.setTextField(R.id.site_boat_shore, diveParcel.boatShore);
        
        // set the measurement system buttons
        int[] buttonIDs = {R.id.site_measure_in_imperial, R.id.site_measure_in_metric};
        utility.setRadioButton(buttonIDs, diveParcel.measureIn);
    }

	/** @brief If a site's measurement system is passed into here, sets that system. If no system is passed in,
	 * tries to guess it. 
	 * @param siteParcel Same info we can get from the UI, but it's more handy for local processing 
	 */
	public void setSiteMeasures(SCUBALogSiteParcel siteParcel) {
		// if the site didn't have a measurement system, we might be able to guess it
		if (siteParcel.measureIn == SCUBALogGlobals.MEASURE_UNKNOWN) {
			// see if we guessed a system of measurement, and if so save it with the site
			if (guessSiteMeasure(siteParcel)) {
				// Points the save at this parcel's number so the guessed system is stored with it.
				dbSiteNumber = siteParcel.siteNumber;
				saveSiteToDB(siteParcel);
			}
		}
		// set the measurement system on the UI
		setSiteMeasures(siteParcel.measureIn);
	}

	/** @brief Given a parcel with site values that don't have measurement units, tries to guess the measurement system.
	 * If it was able to, sets the units in the site fields.
	 * @param siteParcel Same info we can get from the UI, but it's more handy for local processing 
	 */
	private boolean guessSiteMeasure(SCUBALogSiteParcel siteParcel) {
		int guessedSiteMeasure = SCUBALogGlobals.MEASURE_UNKNOWN; // start by assuming we don't know
		String evidence = "";
		// check if any of the fields have specific units
		if (SCUBALogUtilities.stringContains(siteParcel.temperature, "F") || 
		    SCUBALogUtilities.stringContains(siteParcel.minDepth, "ft") || SCUBALogUtilities.stringContains(siteParcel.maxDepth, "ft") || 
		    SCUBALogUtilities.stringContains(siteParcel.avgDepth, "ft")) {
			guessedSiteMeasure = SCUBALogGlobals.MEASURE_IMPERIAL;
			evidence = " values with imperial units";
		} else if (SCUBALogUtilities.stringContains(siteParcel.temperature, "C") || 
	    	       SCUBALogUtilities.stringContains(siteParcel.minDepth, "m") || SCUBALogUtilities.stringContains(siteParcel.maxDepth, "m") || 
	    	       SCUBALogUtilities.stringContains(siteParcel.avgDepth, "m")) {
			guessedSiteMeasure = SCUBALogGlobals.MEASURE_METRIC;
			evidence = " values with metric units";
		} else if (SCUBALogUtilities.doubleInRange(siteParcel.temperature, 32, 90) ||
				   SCUBALogUtilities.doubleInRange(siteParcel.minDepth, 45, 300) || SCUBALogUtilities.doubleInRange(siteParcel.maxDepth, 45, 300) || SCUBALogUtilities.doubleInRange(siteParcel.avgDepth, 45, 300)) {
			// if the temperature is between 32 and 90 it's imperial, or if the depth is over 45, it's more likely to be imperial than metric
			guessedSiteMeasure = SCUBALogGlobals.MEASURE_IMPERIAL;
			evidence = " imperial sized values";
		} else if (SCUBALogUtilities.doubleInRange(siteParcel.temperature, 0, 31) ||
				   SCUBALogUtilities.doubleInRange(siteParcel.minDepth, 3, 10) || SCUBALogUtilities.doubleInRange(siteParcel.maxDepth, 3, 10) || SCUBALogUtilities.doubleInRange(siteParcel.avgDepth, 3, 10)) {
			// if temperature is under 32 or the depth is between 3 and 10 it is most likely metric 
			guessedSiteMeasure = SCUBALogGlobals.MEASURE_METRIC;
			evidence = " metric sized values";
		}
		
		boolean success = false;	// assume we can't guess
		// guessed on something
		if (guessedSiteMeasure != SCUBALogGlobals.MEASURE_UNKNOWN) {
			// put the system of measurement into the parcel's measureIn, so we can save it to the database for future reference
			siteParcel.measureIn = guessedSiteMeasure;
			success = true;	// able to guess
			// Strip units from the site fields
			siteParcel.temperature = SCUBALogUtilities.removeUnits(siteParcel.temperature);
			siteParcel.minDepth = SCUBALogUtilities.removeUnits(siteParcel.minDepth);
			siteParcel.maxDepth = SCUBALogUtilities.removeUnits(siteParcel.maxDepth);
			siteParcel.avgDepth = SCUBALogUtilities.removeUnits(siteParcel.avgDepth);
			String guess = String.format("Guessing this site's units are %s based on the site having some %s.",
					guessedSiteMeasure == SCUBALogGlobals.MEASURE_IMPERIAL ? "imperial" : "metric", evidence);
			utility.makeToast(guess, Toast.LENGTH_LONG);
		} else {
			// Nothing is saved when no guess is made, so this toast shows every time such a site
			// is loaded.
			utility.makeToast("Can't guess this site's units.Please edit the site to set the units to imperial or metric.", Toast.LENGTH_LONG);
		}
		return success;
	}

	/** @brief Sets the UI components' units according to a site's measurement system. 
	 * @param measureIn The site's measurement system 
	 */
	public void setSiteMeasures(int measureIn) {
		// set the units to metric or imperial based on the measurement system for the site from "Site Entry"
		utility.setOneMeasure(measureIn, R.id.site_temperature_label, "\u00b0F", "\u00b0C");
		utility.setOneMeasure(measureIn, R.id.site_min_depth_label, "ft", "m");
		utility.setOneMeasure(measureIn, R.id.site_max_depth_label, "ft", "m");
		utility.setOneMeasure(measureIn, R.id.site_avg_depth_label, "ft", "m");
	}

	/** @brief Creates a site parcel from the field values
	 */
	public SCUBALogSiteParcel makeSiteParcel() {
		// get the latitude and longitude from the text boxes, or if they're invalid, make them out of range
		double[] latLong = utility.getLatLongFields(R.id.site_latitude, R.id.site_longitude);
		// Missing or invalid coordinates are stored as 91/181, the same "no position" markers used
		// for new sites.
		if (latLong == null) {
			latLong = new double[2];
			latLong[0] = 91;
			latLong[1] = 181;
		}
		// make a new parcel so we can save it to the database or return it
        SCUBALogSiteParcel siteParcel = new SCUBALogSiteParcel(getSiteNumber(), utility.getTextField(R.id.site_name), 
        		utility.getTextField(R.id.site_location), latLong[0], latLong[1], 
        		utility.getTextField(R.id.site_dive_shop), utility.getTextField(R.id.site_boat_shore), 
        		utility.getTextField(R.id.site_type), 
        		utility.getTextField(R.id.site_min_depth), utility.getTextField(R.id.site_max_depth), utility.getTextField(R.id.site_avg_depth), 
        		utility.getTextField(R.id.site_visibility), utility.getTextField(R.id.site_temperature),
        		utility.getTextField(R.id.site_water_condition), utility.getTextField(R.id.site_notes), utility.getGalleryURIs(R.id.site_photos),
        		utility.getRadioButton(R.id.site_measure_in_group, new int[] {R.id.site_measure_in_imperial, R.id.site_measure_in_metric} ));
		
		return siteParcel;
	}
	/** @brief Saves a site to the database.
	 * @param siteParcel The parcel with all site values.
	 * @return true if the site was saved.
	 */
	public boolean saveSiteToDB(SCUBALogSiteParcel siteParcel) {
		
		boolean saveSucceeded = true;

		// open the site database
		SCUBALogDBAdapter siteDB = new SCUBALogDBAdapter(theActivity);
		siteDB.open();

		// if we have no site number to update, create a new site in the database
		if (dbSiteNumber == 0) {
			if (siteDB.addSite(siteParcel) == false) {
				utility.makeToast("ERROR: Could not add site to database.", Toast.LENGTH_LONG);
				saveSucceeded = false;
			} else {
				// we now have a site number
				dbSiteNumber = siteParcel.siteNumber;
			}
		// we have a site number, so update that record
		} else if (dbSiteNumber > 0) {
			if (siteDB.updateSite(dbSiteNumber, siteParcel) == false) {
				utility.makeToast("ERROR: Could not update site to database.", Toast.LENGTH_LONG);
				saveSucceeded = false;
			}
		} else {
			saveSucceeded = false;
		}
		// Saving renumbers the sites by name, so the saved site's number is read back
		if (saveSucceeded) siteParcel.siteNumber = siteDB.fetchSiteParcel(siteParcel.name).siteNumber;
		siteDB.close();
		
		return saveSucceeded;
	}

	/** @brief Returns the site number associated with this dive, if any
	 * @return The site number associated with this dive, or -1 if no site number is associated.
	 */
	public int getDBSiteNumber() {
		return dbSiteNumber;
	}
		
	public void setDBSiteNumber(int newDBSiteNumer) {
		dbSiteNumber = newDBSiteNumer;
	}
		
	/** @brief Send a site to email or some other place where it can be shared with another person or device.
	 * @param siteParcel The object with site details
	 */
	public void sendSite(SCUBALogSiteParcel siteParcel) {
		
        ArrayList<Uri> emailAttachments = new ArrayList<Uri>();
			
		// make the web page for the site
		String[] webLinkData = SCUBALogWebPage.createSiteWebPage(siteParcel, theActivity, emailAttachments, true); 
		// createSiteWebPage adds the page and its resources to emailAttachments, which is what
		// gets sent.
		if (webLinkData != null) {
			// send the site details
			utility.sendWebPages(emailAttachments, String.valueOf(siteParcel.siteNumber), SCUBALogGlobals.ACTIVITY_SITE_DISPLAY);
		} else {
			utility.makeToast("Could not create web page", Toast.LENGTH_LONG);
		}
	}
	
	/** @brief Prepare a range of sites to email or some other place where they can be shared with another person or device.
	 * @param siteDB The database that contains the site details
	 * @param fromSiteNumber The first site number to create
	 * @param toSiteNumber The last site number to create
	 */
	public void sendSites(SCUBALogDBAdapter siteDB, int fromSiteNumber, int toSiteNumber) {
		// Make the sites as an asynchronous task
		new MakeSiteWebPages().execute(siteDB, new Integer(fromSiteNumber), new Integer(toSiteNumber));
	}
	
	/** @brief Upload a site to a web server where others can get to it.
	 * @param siteDB The database that contains the site details
	 * @param siteNumber The number of the site to upload
	 */
	public void uploadSite(SCUBALogDBAdapter siteDB, int siteNumber) {
		// get the site parcel and upload it
		SCUBALogSiteParcel siteParcel = siteDB.fetchSiteParcel(siteNumber);
		uploadSite(siteParcel);
	}
	
	/** @brief Upload a site to a web server where others can get to it.
	 * @param siteParcel The object with site details
	 */
	public void uploadSite(SCUBALogSiteParcel siteParcel) {
		
		// make sure we have an email address and password
		if ((SCUBALogGlobals.diveDetailsEmail != null) && (SCUBALogGlobals.diveDetailsPassword != null)) {
			try {
				// make a client and the URL where this site will be posted
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost("https://www.scubalog.example/scuba.php");

		        // format all the values as string bodies
		        MultipartEntity multiParts = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		        // StringBodyWithNull sends null fields as empty parts, so every part is always
		        // present.
		        multiParts.addPart("email", new StringBodyWithNull(SCUBALogGlobals.diveDetailsEmail));
		        multiParts.addPart("password", new StringBodyWithNull(SCUBALogGlobals.diveDetailsPassword));
		        multiParts.addPart("site_number", new StringBodyWithNull(String.valueOf(siteParcel.siteNumber)));
		        multiParts.addPart("name", new StringBodyWithNull(siteParcel.name));
		        multiParts.addPart("location", new StringBodyWithNull(siteParcel.location));
		        multiParts.addPart("latitude", new StringBodyWithNull(String.valueOf(siteParcel.latitude)));
		        multiParts.addPart("longitude", new StringBodyWithNull(String.valueOf(siteParcel.longitude)));
		        multiParts.addPart("dive_shop", new StringBodyWithNull(siteParcel.diveShop));
		        multiParts.addPart("boat_shore", new StringBodyWithNull(siteParcel.boatShore));
		        multiParts.addPart("type", new StringBodyWithNull(siteParcel.type));
		        multiParts.addPart("min_depth", new StringBodyWithNull(siteParcel.minDepth));        
		        multiParts.addPart("max_depth", new StringBodyWithNull(siteParcel.maxDepth));        
		        multiParts.addPart("avg_depth", new StringBodyWithNull(siteParcel.avgDepth));        
		        multiParts.addPart("visibility", new StringBodyWithNull(siteParcel.visibility));        
		        multiParts.addPart("temperature", new StringBodyWithNull(siteParcel.temperature));        
		        // The part is named "weather" but carries the site's water condition.
		        multiParts.addPart("weather", new StringBodyWithNull(siteParcel.water));        
		        multiParts.addPart("notes", new StringBodyWithNull(siteParcel.notes));
		        
		        // now add all the photos
		        // browse the list of attached photos and add the photos in them
		        int numberOfPhotosUploaded = 0;
				for (int photo_index = 0; (siteParcel.photos != null) && (photo_index < siteParcel.photos.size()); photo_index++) {
					// get a media file that contains the photo
					String mediaFile = SCUBALogUtilities.makeImageData(siteParcel.photos.elementAt(photo_index), theActivity, siteParcel.siteNumber, photo_index, false, null);
					// A photo that can't be turned into a file is skipped without a toast.
					if (mediaFile != null) {
						multiParts.addPart(String.format("Photo_%d_%d", siteParcel.siteNumber, photo_index), new FileBody(new File(mediaFile), "image/jpeg"));
						numberOfPhotosUploaded++;
					}
				}
				// save how many photos we uploaded
				multiParts.addPart("number_of_photos", new StringBodyWithNull(String.valueOf(numberOfPhotosUploaded)));
		        
		        httppost.setEntity(multiParts);

		        HttpResponse response = httpclient.execute(httppost);
		        // The status line was already received with the response, so it can still be read
		        // after shutdown.
		        httpclient.getConnectionManager().shutdown();		        
		        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		        	utility.makeToast("Could not upload site details", Toast.LENGTH_LONG);
		        }
			} catch (Exception e) {
				utility.makeToast("Could not make site details", Toast.LENGTH_LONG);
			}
		} else {
			utility.makeToast("You must specify an email address and password in the preferences before uploading", Toast.LENGTH_LONG);
		}
	}
	
	/** @brief Gets the site number in the UI, in case it was updated or is being used to get site details
	 *  @return the site number from the UI, or -1 if there is none, they entered one that can't be parsed
	 */
	public int getSiteNumber() {
		int number = -1;
		
        try {
            String siteNumber = utility.getTextField(R.id.site_number);
        	// Skips the prefix plus the one space added when the field was set. For a 4-character
        	// prefix, parsing starts at index 5. A null field or non-numeric text falls to the
        	// catch and gives -1.
        	String prefixedNumber = siteNumber.substring(theActivity.getString(R.string.site_number_prefix).length() + 1);          
            number = Integer.parseInt(prefixedNumber);
        } catch (Exception e) {
        	// it wasn't there or the user put something besides an int in the field
        }
        
		return number;		
	}

	/** @brief Makes a site description to pass to the "Site" activity from the field values
	 * @return A text string that describes a site, with name, location, latitude, and longitude fields, if any
	 */
	public String makeSiteDescription() {
		String description = "SCUBA Log Site: ";
		// get the site's name, which is required
		description += utility.getTextField(R.id.site_name);
		// see if there's a location
		String field = utility.getTextField(R.id.site_location);
		// A null location is left out together with its comma.
		if (field != null) {
			description += ", ";
			description += field;
		}
		description += ".";
		// see if there's a latitude and/or longitude. If so, stick those at the end.
		double[] latLong = utility.getLatLongFields(R.id.site_latitude, R.id.site_longitude);
		// Coordinates are appended only when getLatLongFields accepts both fields.
		if (latLong != null) {
			description += "Latitude ";
			description += SCUBALogUtilities.formatLatLong(latLong[0]);
			description += ", Longitude ";
			description += SCUBALogUtilities.formatLatLong(latLong[1]);
			description += ".";
		}
		return description;		
	}

	/** @brief An asynchronous task that processes site web pages.
	 */
	private class MakeSiteWebPages extends AsyncTask<Object, Void, String> {
	    /**
	     * The dialog is built when the task object is created, on the caller's thread.
	     */
	    private ProgressDialog dialog = new ProgressDialog(theActivity);
	    /**
	     * Filled by doInBackground and read by onPostExecute after the task finishes.
	     */
	    private ArrayList<Uri> emailAttachments = new ArrayList<Uri>();

	    protected void onPreExecute() {
	    	dialog.setMessage("Creating web pages for email ...");
	    	dialog.show();
	        }

	    protected String doInBackground(Object... args) {
	    	
	    	// get pointers to the database and range being processed
	    	SCUBALogDBAdapter siteDB = (SCUBALogDBAdapter) args[0];
	    	int fromSiteNumber = ((Integer) args[1]).intValue();
	    	int toSiteNumber = ((Integer) args[2]).intValue();

    		// this will remember the URLs of all the sites so we can make an index
    		Vector<String[]> webLinkDataList = new Vector<String[]>();
	        
	    	// look at every site in the range and create a web page, collecting
            // all the resources that go into the web pages in the attachments
	    	for (int siteNumber = fromSiteNumber; siteNumber <= toSiteNumber; siteNumber++) {
	            
	        	// get a site from the database and make a web page
	    		SCUBALogSiteParcel siteParcel = siteDB.fetchSiteParcel(siteNumber);
		        String[] webLinkData = SCUBALogWebPage.createSiteWebPage(siteParcel, theActivity, emailAttachments, true);
		        // if there's web page data, remember it for the index page
		        if (webLinkData == null) {
					utility.makeToast("Could not create web page for site " + String.valueOf(siteNumber), Toast.LENGTH_LONG);
		        } else {
		        	webLinkDataList.add(webLinkData);
		        }
	    	}
	        
	        // We finished processing the range
            String siteNumbers;
            // A single site gives the label "5"; a range gives "5 - 9".
            if (fromSiteNumber == toSiteNumber) {
        		siteNumbers = String.format("%d", fromSiteNumber);
            } else {
        		siteNumbers = String.format("%d - %d", fromSiteNumber, toSiteNumber);
            }
	        // create an overall index page for the range and add it to the web pages
	        SCUBALogWebPage.createIndexPage(webLinkDataList, emailAttachments, siteNumbers);
	    	return siteNumbers;
	        }
	    
	    // close the progress dialog and send the web pages
	    protected void onPostExecute(String siteNumbers) {
	        dialog.cancel();
	    	// Runs on the UI thread after doInBackground, so emailAttachments is complete here.
	    	utility.sendWebPages(emailAttachments, theActivity.getString(R.string.site_number_prefix) + " " + siteNumbers, SCUBALogGlobals.ACTIVITY_SITE_LIST);
	    }
	}

}
