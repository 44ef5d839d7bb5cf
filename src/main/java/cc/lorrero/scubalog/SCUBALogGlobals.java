/*
 * Keeps the app's shared state in static fields: request codes for starting other activities,
 * record counts and user settings. loadPreferences fills the settings from a SharedPreferences
 * store, with a fallback value for each key, and savePreferences writes them back under the same
 * keys in a single commit. initializeGlobals builds the storage paths; appFilesDir,
 * temporaryFilesDir and cameraFileName stay null until it has run. getDateFormat and
 * getLatLongFormat turn the stored format indices into resource strings, so they give the user's
 * choice only after loadPreferences has set dateFormat and latLongFormat.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Global variables
public class SCUBALogGlobals {
	
	// Requests to other activities
	public static final int ACTIVITY_DIVE_ADD			= 0;
	/**
	 * Each request code must stay distinct because a returned result is matched to its request by
	 * this number; the values skip from 33 to 40 and then to 100, so new codes can use the gaps.
	 */
	public static final int ACTIVITY_DIVE_EDIT			= 1;
	public static final int ACTIVITY_DIVE_LIST			= 2;
	public static final int ACTIVITY_DIVE_DISPLAY		= 3;
	public static final int ACTIVITY_DIVE_SEND_WEB_PAGE	= 4;
	public static final int ACTIVITY_SELECT_PHOTO		= 5;
	public static final int ACTIVITY_TAKE_PHOTO			= 6;
	public static final int ACTIVITY_SELECT_BUDDY_CONTACT  = 7;
	public static final int ACTIVITY_SELECT_OWSI_DM_CONTACT  = 8;
	public static final int ACTIVITY_GET_BUDDY_SIGNATURE  = 9;
	public static final int ACTIVITY_GET_OWSI_DM_SIGNATURE = 10;	
	public static final int ACTIVITY_GET_DRAWING = 11;
	public static final int ACTIVITY_TEST_KEY = 12;
	public static final int ACTIVITY_SELECT_DIVER_CONTACT = 13;
	public static final int ACTIVITY_SELECT_CONTACT_CONTACT = 14;
	public static final int ACTIVITY_SELECT_DOCTOR_CONTACT = 15;
	public static final int ACTIVITY_DIVER_EDIT = 16;
	public static final int ACTIVITY_CERTIFICATION_ADD = 17;
	public static final int ACTIVITY_CERTIFICATION_EDIT = 18;
	public static final int ACTIVITY_CERTIFICATION_DISPLAY = 19;
	public static final int ACTIVITY_DIVER_SEND_WEB_PAGE = 20;
	public static final int ACTIVITY_SELECT_INSTRUCTOR_CONTACT = 21;
	public static final int ACTIVITY_SELECT_DIVE_SHOP_CONTACT = 22;
	public static final int ACTIVITY_SELECT_CCARD_PHOTO = 23;
	public static final int ACTIVITY_TAKE_CCARD_PHOTO = 24;
	public static final int ACTIVITY_SITE_ADD = 25;
	public static final int ACTIVITY_SITE_EDIT = 26;
	public static final int ACTIVITY_SITE_LIST = 27;
	public static final int ACTIVITY_SITE_DISPLAY = 28;
	public static final int ACTIVITY_SITE_SEND_WEB_PAGE = 29;
	public static final int ACTIVITY_SITE_SELECT_DIVE_SHOP_CONTACT = 30;
	public static final int ACTIVITY_SELECT_SITE_PHOTO = 31;
	public static final int ACTIVITY_SITE_TAKE_PHOTO = 32;
	public static final int ACTIVITY_SITE_GET_DRAWING = 33;
	public static final int ACTIVITY_EXPORT = 40;
	public static final int ACTIVITY_PREFERENCES = 100;
	
	/**
	 * These counts start at zero and no code in this class changes them, so other code must keep
	 * them current.
	 */
	public static int numberOfDives = 0;
	public static int numberOfCertifications = 0;
	public static int numberOfSites = 0;
	
	// Configuration Globals
	public static String appFilesDir;	// This is where the user can access the
										// application data files with a file manager
	public static String temporaryFilesDir;	// This is used for temporary files only
	/**
	 * initializeGlobals points this at a file inside temporaryFilesDir, named by the
	 * camera_file_name string resource.
	 */
	public static String cameraFileName;	// This is the file name for photos taken
											// with the OEM camera
	public static String dropboxFileName;	// This is the file name used with Dropbox
	public static int numberOfRuns = 0;
	public static boolean useGPS;
	public static boolean backupToSDCard = false;
	public static boolean backupToDropbox = false;
	public static boolean makeContactFromBuddy = false;
	/**
	 * The theme is not among the stored preferences, so it goes back to the platform default theme
	 * each time the process starts.
	 */
	public static int globalTheme = android.R.style.Theme;
	public static String sortFieldName;
	public static int firstDiveNumber;
	public static int initialCDT = 0;
	public static String defaultDiveShop = null;
	public static String defaultBoatShore = null;
	public static String defaultComputer = null;
	public static String defaultTank = null;
	public static String defaultGas = null;
	public static String defaultStartPressure = null;
	public static String defaultThermal = null;
	public static String defaultWeight = null;
	/**
	 * loadPreferences reads this with a fallback of -1, so -1 means the key has never been saved.
	 */
	public static int defaultsSet;
	public static String diveDetailsEmail = null;
	public static String diveDetailsPassword = null;
	public static int numberOfDivesSaved = 0;
	public static boolean photoUpgradeDone = false;
	public static int limitOnDivesSaved = 0;

	// PG fields
	public static boolean alwaysShowPGFields = false;

	// EANx
	public static boolean alwaysShowEANxFields = false;

	// SAC Rate
	public static boolean alwaysShowSACRate = false;

	// Units of measure used for input and display
	public static final int MEASURE_UNKNOWN = 0;
	public static final int MEASURE_IMPERIAL = 1;
	public static final int MEASURE_METRIC = 2;
	/**
	 * Holds one of the MEASURE_ values; loadPreferences falls back to MEASURE_METRIC when the key
	 * is missing, so MEASURE_UNKNOWN appears only if it was stored.
	 */
	public static int defaultMeasure;

	// Date format
	public static final int DATE_FORMAT_UNKNOWN = 0;
	public static final int DATE_FORMAT_INTERNATIONAL = 1;
	public static final int DATE_FORMAT_US = 2;
	/**
	 * getDateFormat gives the international format for DATE_FORMAT_UNKNOWN and for any value
	 * outside these constants.
	 */
	public static int dateFormat;

	// Latitude / Longitude format
	public static final int LATLONG_FORMAT_UNKNOWN = 0;
	public static final int LATLONG_FORMAT_DDD_MM_mmm = 1;
	public static final int LATLONG_FORMAT_DDD_MM_SS = 2;
	public static final int LATLONG_FORMAT_DDD_ddd = 3;
	/**
	 * getLatLongFormat gives the DDD_MM_mmm format for LATLONG_FORMAT_UNKNOWN and for any value
	 * outside these constants.
	 */
	public static int latLongFormat;
	
	// Accessible globals
	public static int[][] orderedDiveNumbers = null;
	
	// Semantic globals names (Flag values)
	public static final boolean COMPRESS_DRAWINGS = true;
	/**
	 * Being final constants, these flags are fixed at build time and no stored preference can
	 * change them.
	 */
	public static final boolean UPLOAD_ENABLED = false;
	
	// Used to load application preferences
	public static void loadPreferences(SharedPreferences prefs) {
		// Each key has its own fallback, so a first run with empty preferences gets GPS on, metric
		// units, international dates, DDD_MM_mmm coordinates, sorting by "date" and dive numbers
		// starting at 1.
		numberOfRuns = prefs.getInt("number_of_runs",0);
		useGPS = prefs.getBoolean("use_gps",true);
		alwaysShowEANxFields = prefs.getBoolean("always_show_eanx",false);
		alwaysShowPGFields = prefs.getBoolean("always_show_pg",false);
		alwaysShowSACRate = prefs.getBoolean("always_show_sac_rate",false);
		backupToSDCard = prefs.getBoolean("backup_to_sd_card",false);
		backupToDropbox = prefs.getBoolean("backup_to_dropbox",false);
		makeContactFromBuddy = prefs.getBoolean("make_contact_from_buddy",false);
		defaultMeasure = prefs.getInt("measure_in",MEASURE_METRIC);
		dateFormat = prefs.getInt("date_format",DATE_FORMAT_INTERNATIONAL);
		latLongFormat = prefs.getInt("lat_long_format",LATLONG_FORMAT_DDD_MM_mmm);
		sortFieldName = prefs.getString("sort_field_name", "date");
		firstDiveNumber = prefs.getInt("first_dive_number", 1);
		initialCDT = prefs.getInt("initial_cdt", 0);
		defaultDiveShop = prefs.getString("default_dive_shop", null);
		defaultBoatShore = prefs.getString("default_boat_shore", null);
		defaultComputer = prefs.getString("default_computer", null);
		defaultTank = prefs.getString("default_tank", null);
		defaultGas = prefs.getString("default_gas", null);
		defaultStartPressure = prefs.getString("default_start_pressure", null);
		defaultThermal = prefs.getString("default_thermal", null);
		defaultWeight = prefs.getString("default_weight", null);
		defaultsSet = prefs.getInt("defaults_set", -1);
		diveDetailsEmail = prefs.getString("dive_details_email", null);
		diveDetailsPassword = prefs.getString("dive_details_password", null);
		numberOfDivesSaved = prefs.getInt("number_of_dives_saved", 0);
		photoUpgradeDone = prefs.getBoolean("photo_upgrade_done", false);
	}
	
	// Used to save application preferences
	public static void savePreferences(SharedPreferences prefs) {
		// Key names here must match the ones read in loadPreferences exactly, or a saved value is
		// lost on the next load. All values go into one editor and commit writes them
		// synchronously at the end, so nothing is stored if the method stops partway.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("number_of_runs", numberOfRuns);
		editor.putBoolean("use_gps", useGPS);
		editor.putBoolean("always_show_eanx", alwaysShowEANxFields);
		editor.putBoolean("always_show_pg", alwaysShowPGFields);
		editor.putBoolean("always_show_sac_rate", alwaysShowSACRate);
		editor.putBoolean("backup_to_sd_card", backupToSDCard);
		editor.putBoolean("backup_to_dropbox", backupToDropbox);
		editor.putBoolean("make_contact_from_buddy", makeContactFromBuddy);
		editor.putInt("measure_in", defaultMeasure);
		editor.putInt("date_format", dateFormat);
		editor.putInt("lat_long_format", latLongFormat);
		editor.putString("sort_field_name", sortFieldName);
		editor.putInt("first_dive_number", firstDiveNumber);
		editor.putInt("initial_cdt", initialCDT);
		editor.putString("default_dive_shop", defaultDiveShop);
		editor.putString("default_boat_shore", defaultBoatShore);
		editor.putString("default_computer", defaultComputer);
		editor.putString("default_tank", defaultTank);
		editor.putString("default_gas", defaultGas);
		editor.putString("default_start_pressure", defaultStartPressure);
		editor.putString("default_thermal", defaultThermal);
		editor.putString("default_weight", defaultWeight);
		editor.putInt("defaults_set", defaultsSet);
		editor.putString("dive_details_email", diveDetailsEmail);
		editor.putString("dive_details_password",diveDetailsPassword);
		editor.putInt("number_of_dives_saved", numberOfDivesSaved);
		editor.putBoolean("photo_upgrade_done", photoUpgradeDone);
		editor.putInt("limit_on_dives_saved", limitOnDivesSaved);
		editor.commit();
	}
	
	public static final String DIVER_DETAILS_PREFS = "SCUBALogDiverDetails";

	// Globals initializer
	public static boolean initializeGlobals(Activity theActivity, SCUBALogUtilities utility) {
		
		// See if the temporary files directory currently exists and create it if needed
		appFilesDir = Environment.getExternalStorageDirectory() + "/Android/data/cc.lorrero.scubalog/files";
		// success records whether the tmp directory exists or was created; if mkdirs fails, the
		// caller sees a long toast and gets false.
		boolean success = true;
		// tmp sits inside appFilesDir, and mkdirs creates any missing parent directories, so one
		// call builds the whole path.
		temporaryFilesDir = appFilesDir + "/" + "tmp";
		File appDirFile = new File(temporaryFilesDir);
		if (!appDirFile.exists()) {
			if (!appDirFile.mkdirs()) {
				utility.makeToast("SCUBA Log ERROR: Could not make temporary storage directory "+temporaryFilesDir, Toast.LENGTH_LONG);
				success = false;
			}
		}
		if (success) {
			// To make sure MediaScanner does not add files in temp
			File nomediaFile = new File(appDirFile, ".nomedia");
			// createNewFile returns false if .nomedia already exists and throws IOException if it
			// cannot be made; both cases are ignored and setup still reports success.
			try {
				nomediaFile.createNewFile();
			} catch (IOException ignore) {}				
			// These names are set only on success, so after a false return they keep their earlier
			// values, which are null in a fresh process.
			cameraFileName = temporaryFilesDir+"/"+theActivity.getString(R.string.camera_file_name);
			dropboxFileName = "SCUBALog.db";
		}
		return success;
	}
	
	// Given the date format index return the format string
	public static String getDateFormat( Activity theActivity ) {
		// DATE_FORMAT_UNKNOWN shares the international branch and the default does the same, so
		// any stored value except DATE_FORMAT_US gives the international format string.
		switch( dateFormat ) {
			case DATE_FORMAT_UNKNOWN:
			case DATE_FORMAT_INTERNATIONAL:
				return theActivity.getString(R.string.date_format_international);

			case DATE_FORMAT_US:
				return theActivity.getString(R.string.date_format_us);
				
			default:
				return theActivity.getString(R.string.date_format_international);
		}
	}

	// Given the lat / long format index return the format string
	public static String getLatLongFormat( Activity theActivity ) {
		// Any value except DDD_MM_SS or DDD_ddd, UNKNOWN included, falls back to the DDD_MM_mmm
		// format string.
		switch( latLongFormat ) {
			case LATLONG_FORMAT_UNKNOWN:
			case LATLONG_FORMAT_DDD_MM_mmm:
				return theActivity.getString(R.string.lat_long_format_DDD_MM_mmm);
				
			case LATLONG_FORMAT_DDD_MM_SS:
				return theActivity.getString(R.string.lat_long_format_DDD_MM_SS);
				
			case LATLONG_FORMAT_DDD_ddd:
				return theActivity.getString(R.string.lat_long_format_DDD_ddd);
				
			default:
				return theActivity.getString(R.string.lat_long_format_DDD_MM_mmm);			
		}
	}

}
