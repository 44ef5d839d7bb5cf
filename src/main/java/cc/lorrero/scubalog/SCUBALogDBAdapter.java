/*
 * Keeps a dive log in a local SQLite database with four tables: dives, dive sites, certifications
 * and photos. A nested open helper creates the tables on a new install and migrates older schema
 * versions step by step. open() must be called before any other method, because every query goes
 * through the handle it sets, and close() releases that handle. Dives and sites are mapped to and
 * from ContentValues by paired methods, while certifications are passed in and out as
 * ContentValues directly. After each successful add, update or delete, a renumber method rewrites
 * the sequential number column (date order for dives and certifications, name order for sites);
 * for dives it also recomputes cumulative dive time and a rolling O2 exposure total. Photos are
 * stored once per URI as scaled blobs with a use count that addPhoto raises and deletePhoto
 * lowers.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Every method except the constructor uses scubaLogDB, which stays null until open() has been
 * called.
 */
public class SCUBALogDBAdapter
{
	/**
	 * File name handed to the open helper; the helper creates this file on first use.
	 */
	public static final String DATABASE_NAME = "SCUBALog.db";
	private static final String DIVE_TABLE_NAME = "Dives";
	private static final String PHOTO_TABLE_NAME = "Photos";
	private static final String SITE_TABLE_NAME = "DiveSites";
	private static final String CERTIFICATION_TABLE_NAME = "Certifications";
	
	/**
	 * Raising this number makes the helper call onUpgrade on existing databases, so every new
	 * column must be added both to the CREATE statements and to a new step in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * dive_number is UNIQUE, which is why renumberAllDives parks rows on temporary negative
	 * numbers before assigning final ones; the last five columns are also added by onUpgrade for
	 * older databases.
	 */
	private static final String DIVE_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " +
	        DIVE_TABLE_NAME + "(" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        "dive_number INTEGER NOT NULL UNIQUE, " +
	        "date INTEGER NOT NULL," +
	        "location TEXT NOT NULL," +
	        "latitude FLOAT, " +
	        "longitude FLOAT, " +
	        "dive_shop TEXT, " +
	        "boat_shore TEXT, " +
	        "last_time_out INTEGER, " +
	        "last_pressure_group TEXT, " +
	        "surface_interval INTEGER, " +
	        "time_in INTEGER NOT NULL, " +
	        "start_pressure_group TEXT, " +
	        "max_depth TEXT, " +
	        "safety_stop INTEGER, " +
	        "time_out INTEGER NOT NULL, " +
	        "actual_bottom_time INTEGER NOT NULL, " +
	        "residual_nitrogen_time INTEGER, " +
	        "total_bottom_time INTEGER, " +
	        "end_pressure_group TEXT, " +
	        "cumulative_dive_time INTEGER NOT NULL, " +
	        "visibility TEXT, " +
	        "temperature TEXT, " +
	        "weather TEXT, " +
	        "water TEXT, " +
	        "computer TEXT, " +
	        "tank TEXT, " +
	        "gas TEXT, " +
	        "start_pressure TEXT, " +
	        "end_pressure TEXT, " +
	        "thermal TEXT, " +
	        "weight TEXT, " +
	        "notes TEXT, " +
	        "photos TEXT, " +
	        "buddy TEXT, " +
	        "buddy_signature BLOB, " +
	        "owsi_dm TEXT, " +
	        "owsi_dm_signature BLOB, " +
	        "owsi_dm_number TEXT," +
	        "ppO2 FLOAT, " +
	        "ead TEXT, " +
	        "exposure_O2 INTEGER, " +
	        "cumulative_exposure_O2 INTEGER, " +
	        "measure_in INTEGER" +
	        ");";
	
	/**
	 * One row per photo URI; number_of_uses acts as a reference count, and the row is removed only
	 * when deletePhoto brings the count to zero.
	 */
	private static final String PHOTO_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " +
	        PHOTO_TABLE_NAME + "(" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"uri TEXT NOT NULL UNIQUE, " +
			"photo BLOB NOT NULL, " +
			"number_of_uses INTEGER NOT NULL" +
	        ");";
	
	/**
	 * site_number is UNIQUE but site_name is not, so fetching a site by name returns only the
	 * first matching row.
	 */
	private static final String SITE_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " +
	        SITE_TABLE_NAME + "(" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"site_number INTEGER NOT NULL UNIQUE, " +
	        "site_name TEXT NOT NULL, " +
	        "site_location TEXT, " +
	        "site_latitude FLOAT, " +
	        "site_longitude FLOAT, " +
	        "site_dive_shop TEXT, " +
	        "site_boat_shore TEXT, " +
	        "site_type TEXT, " +
	        "site_min_depth TEXT, " +
	        "site_max_depth TEXT, " +
	        "site_avg_depth TEXT, " +
	        "site_visibility TEXT, " +
	        "site_temperature TEXT, " +
	        "site_water TEXT, " +
	        "site_notes TEXT, " +
	        "site_photos TEXT, " +
	        "site_measure_in INTEGER" +
	        ");";
	
	/**
	 * certification_number is UNIQUE, so renumberAllCertifications moves every row to a negative
	 * number before assigning 1, 2, 3 and so on.
	 */
	private static final String CERTIFICATION_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " +
	        CERTIFICATION_TABLE_NAME + "(" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"certification_number INTEGER NOT NULL UNIQUE, " +	
			"certification_date INTEGER NOT NULL, " +
			"certification TEXT NOT NULL, " +
			"certification_agency_number TEXT, " +
			"certification_card_image BLOB, " +
			"certification_dive_shop TEXT, " +
			"certification_instructor TEXT, " +
			"certification_instructor_number TEXT, " +
			"certification_notes TEXT, " +
			"certification_photos TEXT" +
			");";

	
	/**
	 * Created in the constructor and used only by open() and close().
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Set by open(); shared by every query and update in this class.
	 */
	private SQLiteDatabase scubaLogDB;
	/**
	 * Used by addPhoto to manage its cursor and as the context passed in when a photo is scaled.
	 */
	private final Activity theActivity;
	
	/**
	 * SQLiteOpenHelper calls onCreate when the file has no tables yet and onUpgrade when the
	 * stored version is lower than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Activity theActivity)
		{
			super(theActivity, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// A new database gets the current schema directly, so onUpgrade never runs for it; IF
			// NOT EXISTS makes running these statements again harmless.
			db.execSQL(DIVE_TABLE_CREATE);
			db.execSQL(PHOTO_TABLE_CREATE);
			db.execSQL(CERTIFICATION_TABLE_CREATE);
			db.execSQL(SITE_TABLE_CREATE);
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			
		}
		
		/**
		 * Steps run in sequence, so a version 1 database passes through both blocks and ends at
		 * version 3, while a version 2 database runs only the second block.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.i("DATABASE UPGRADE", "OLD = " + oldVersion + " NEW = " + newVersion);
			
			// Going from version 1 drops the photo table together with all stored blobs and use
			// counts, then recreates it empty with the current columns.
			if (oldVersion <= 1 && newVersion >= 2)
			{
				Log.i("DATABASE UPGRADE", "DELETE OLD PHOTOS TABLE");
				
				db.execSQL("DROP TABLE IF EXISTS " + PHOTO_TABLE_NAME);
				
				db.execSQL(PHOTO_TABLE_CREATE);
				
				// Add the ppO2, eAD, exposureO2, and cumulativeExposureO2 columns to existing tables
				// The default will be set to register 0 for existing dives
				db.execSQL("ALTER TABLE " + DIVE_TABLE_NAME + " ADD COLUMN " +
				            "ppO2 FLOAT DEFAULT 0");
				db.execSQL("ALTER TABLE " + DIVE_TABLE_NAME + " ADD COLUMN " +
			            "ead TEXT");
				db.execSQL("ALTER TABLE " + DIVE_TABLE_NAME + " ADD COLUMN " +
				            "exposure_O2 INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + DIVE_TABLE_NAME + " ADD COLUMN " +
				            "cumulative_exposure_O2 INTEGER DEFAULT 0");
			}
			
			if (oldVersion <= 2 && newVersion >= 3)
			{
				// Add dive measure field - existing dives and sites register a 0
				Log.i("DATABASE UPGRADE", "ADD MEASURE TO DIVES AND SITES");
				
				// Existing dives and sites get 0 in the new measure columns.
				db.execSQL("ALTER TABLE " + DIVE_TABLE_NAME + " ADD COLUMN " +
				            "measure_in int DEFAULT 0");
				db.execSQL("ALTER TABLE " + SITE_TABLE_NAME + " ADD COLUMN " +
				            "site_measure_in int DEFAULT 0");
			}
		}
	}
	
	/**
	 * Only creates the helper; the database file is not opened until open() is called.
	 */
	public SCUBALogDBAdapter(Activity theActivity)
	{
		this.theActivity = theActivity;
		dbHelper = new DatabaseHelper(theActivity);
	}
	
	/**
	 * getWritableDatabase creates or upgrades the file on first use and can throw; returning this
	 * allows construction and opening in one expression.
	 */
	public SCUBALogDBAdapter open() throws SQLException
	{
		scubaLogDB = dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closes the helper and then the handle; scubaLogDB must already be set by open().
	 */
	public void close()
	{
		dbHelper.close();
		scubaLogDB.close();
	}
	
	//***************************************************************
	// Dive Log handling
	//***************************************************************
	
	public boolean addDive(SCUBALogDiveParcel diveParcel)
	{
		// insert returns the new row id or -1, so an insert rejected by a constraint (for example
		// a duplicate dive_number) returns false and skips renumbering.
		boolean addedToDB = scubaLogDB.insert(DIVE_TABLE_NAME, null,
				contentValuesFromDiveParcel(diveParcel)) >= 0;
		
		if (addedToDB)
		{
			// The number and cumulative values stored from the parcel are then corrected to match
			// the dive's place in date order.
			renumberAllDives();
		}
		
		return addedToDB;
	}
	
	public boolean updateDive(int diveNumber, SCUBALogDiveParcel diveParcel)
	{
		// The row is found by its current dive_number, and every column, including dive_number, is
		// overwritten from the parcel before renumbering fixes number and totals.
		boolean updatedInDB = (scubaLogDB.update(DIVE_TABLE_NAME, contentValuesFromDiveParcel(diveParcel),
    			"dive_number =" + diveNumber, null)) > 0;
    	
    	if (updatedInDB)
    	{
    		renumberAllDives();
    	}
    	
    	return updatedInDB;
	}
	
	// Delete only if diveNumber matches
	public boolean deleteDive(int diveNumber)
	{
		// After a delete, renumbering closes the gap: deleting dive 3 of 5 turns dives 4 and 5
		// into 3 and 4 and lowers their cumulative dive time.
		boolean deletedInDB = (scubaLogDB.delete(DIVE_TABLE_NAME, 
				"dive_number =" + diveNumber, null)) > 0;
		
		if (deletedInDB)
		{
			renumberAllDives();
		}
		
		return deletedInDB;
	}
	
	// Renumbering the dives based on date
	public void renumberAllDives()
	{
		ContentValues cv;
		// Relies on fetchAllDives sorting by date and including every column read below.
		Cursor c = fetchAllDives();
		
		if (c != null && c.moveToFirst())
		{
			int dateAndTimeInColumnIndex = c.getColumnIndex("date");
			int diveNumberColumnIndex = c.getColumnIndex("dive_number");
			int actualBottomTimeColumnIndex = c.getColumnIndex("actual_bottom_time");
			int timeInColumnIndex = c.getColumnIndex("time_in");
			int timeOutColumnIndex = c.getColumnIndex("time_out");
			int cumulativeDiveTimeColumnIndex = c.getColumnIndex("cumulative_dive_time");
			int exposureO2ColumnIndex = c.getColumnIndex("exposure_O2");
			int cumulativeExposureO2ColumnIndex = c.getColumnIndex("cumulative_exposure_O2");
			
			boolean outOfOrder = false;
			// Starts one below the first number because the loop increments before comparing, so
			// the first dive is expected to carry firstDiveNumber.
			int currentDiveNumber = SCUBALogGlobals.firstDiveNumber - 1;
			int currentCDT = SCUBALogGlobals.initialCDT;
			int currentExposureO2 = 0;
			
			// Hold the totals after the last row that matched; the rewrite pass resumes from them,
			// so rows before the mismatch are never touched.
			int savedDiveNumber = currentDiveNumber;
			int savedCDT = currentCDT;
			int savedExposureO2 = currentExposureO2;
			
			// Sliding window of (exit time, exposure) pairs for recent dives, oldest first, used
			// to drop exposure older than 1440.
			LinkedList<ExposureO2Pair> ExposureO2List = new LinkedList<ExposureO2Pair>();
			int theTimeOut = 0;
			int i = 0;
			
			do
			{
				currentDiveNumber++;
				currentCDT += c.getInt(actualBottomTimeColumnIndex);
				
				// Swaps time_in for time_out on the date value to get the exit time on the same
				// scale; for example date 10000, time_in 600 and time_out 660 give 10060.
				theTimeOut = c.getInt(dateAndTimeInColumnIndex) - c.getInt(timeInColumnIndex) +
							c.getInt(timeOutColumnIndex);
				int theExposureO2 = c.getInt(exposureO2ColumnIndex);
				currentExposureO2 += theExposureO2;
				
				ExposureO2List.add(new ExposureO2Pair(theTimeOut, theExposureO2));
				
				// Only O2 exposure from the last 24 hours (1440 minutes) counts
				i = 0;
				// This loop only subtracts and counts with i; for a matching row the stale entries
				// are removed at the prune step below. Example: window exits 100 and 1000, current
				// exit 2000: 2000 - 100 = 1900 > 1440 subtracts the first, and 2000 - 1000 = 1000
				// stops. The loop always stops at the current entry at the latest, since its
				// difference is 0.
				while (theTimeOut - ExposureO2List.get(i).timeOut > 1440)
				{
					currentExposureO2 -= ExposureO2List.get(i).exposureO2;
					i++;
				}
				
				// A row counts as in order only when its stored number, cumulative time and
				// cumulative O2 all equal the values computed so far.
				if (!(c.getInt(diveNumberColumnIndex) == currentDiveNumber &&
						c.getInt(cumulativeDiveTimeColumnIndex) == currentCDT &&
						c.getInt(cumulativeExposureO2ColumnIndex) == currentExposureO2))
				{
					// The cursor stays on this row, and the loop condition ends the scan here.
					outOfOrder = true;
				}
				else
				{
					savedDiveNumber = currentDiveNumber;
					savedCDT = currentCDT;
					savedExposureO2 = currentExposureO2;
					
					// Take out the items more than 24 hours old from the list
					// so that the list never grows too big
					while (theTimeOut - ExposureO2List.getFirst().timeOut > 1440)
					{
						ExposureO2List.removeFirst();
					}
				}
				
				// Stop at the first dive whose number or cumulative times are out of date
			} while (!outOfOrder && c.moveToNext());

			
			if (outOfOrder)
			{
				// Position in date order of the first wrong row; rows before it already hold
				// correct values.
				int savedPosition = c.getPosition();
				cv = new ContentValues();
				
				// First pass to renumber with negative numbers so that there is no duplication
				// while changing numbers
				int tempNumbering = 0;
				do
				{
					// Each remaining row gets -1, -2, -3 and so on, which frees their positive
					// numbers so the final pass cannot collide with the UNIQUE constraint. The row
					// is matched by the old number the cursor still holds, because the cursor was
					// read before these updates.
					cv.put("dive_number", --tempNumbering);
	               	scubaLogDB.update(DIVE_TABLE_NAME, cv,
	               			"dive_number = " + c.getInt(diveNumberColumnIndex),
	               			null);
	               	cv.clear();
				} while (c.moveToNext());
				
				c.close();
		               	
				// Go back to the first out of order dive
				c = fetchAllDives();
				c.moveToPosition(savedPosition);
				
				// Drops the pair the first pass added for the mismatching row, because the rewrite
				// loop adds it again when it reaches that row.
				ExposureO2List.removeLast();
				currentDiveNumber = savedDiveNumber;
				cv = new ContentValues();
				currentCDT = savedCDT;
				currentExposureO2 = savedExposureO2;
				
				// For each row from the mismatch onward: next number, cumulative time plus this
				// bottom time (saved 120 plus 45 gives 165), and windowed O2 exposure, all written
				// in one update keyed by the row's negative number.
				do
				{
					currentDiveNumber++;
					cv.put("dive_number", currentDiveNumber);
					currentCDT += c.getInt(actualBottomTimeColumnIndex);
					cv.put("cumulative_dive_time", currentCDT);
					
					theTimeOut = c.getInt(dateAndTimeInColumnIndex) - c.getInt(timeInColumnIndex) +
							c.getInt(timeOutColumnIndex);
					int theExposureO2 = c.getInt(exposureO2ColumnIndex);
					currentExposureO2 += theExposureO2;
					
					ExposureO2List.add(new ExposureO2Pair(theTimeOut, theExposureO2));
					
					// Here stale entries are subtracted and removed together, since every row in
					// this pass is final.
					while (theTimeOut - ExposureO2List.getFirst().timeOut > 1440)
					{
						currentExposureO2 -= ExposureO2List.getFirst().exposureO2;
						ExposureO2List.removeFirst();
					}
					
					cv.put("cumulative_exposure_O2", currentExposureO2);
					
	               	scubaLogDB.update(DIVE_TABLE_NAME, cv,
	               			"dive_number = " + c.getInt(diveNumberColumnIndex),
	               			null);
	               	cv.clear();
				}	while (c.moveToNext());
			}
		}
		// Closes whichever cursor is current, the original or the re-queried one.
		c.close();
	}
	

	// Return a dive parcel from a selected row
	public SCUBALogDiveParcel fetchDiveParcel(int diveNumber) throws SQLException
	{
		// Reads every column of the row, so the parcel is fully filled; returns null when no dive
		// has that number.
		Cursor diveParcelCursor = scubaLogDB.query(DIVE_TABLE_NAME, null,
				"dive_number =" + diveNumber,
				null, null, null, null);
		
		SCUBALogDiveParcel diveParcelToReturn = null;
		
		if (diveParcelCursor != null && diveParcelCursor.moveToFirst())
		{
			diveParcelToReturn = diveParcelFromCursor(diveParcelCursor);
		}
		diveParcelCursor.close();
		
		return diveParcelToReturn;
	}
	
	// Cursor for all dives
	public Cursor fetchAllDives()
	{
		// Date order is the order renumberAllDives numbers dives in.
		return fetchAllDives("date");
	}
	
	// Cursor for all dives, sorted as desired
	public Cursor fetchAllDives(String sortedBy)
	{
		// A parcel built from this cursor gets only these fields, with the others left at the
		// parcel's defaults. renumberAllDives reads eight of these columns, so removing any of
		// them would break it.
		String[] columnsToFetch = new String[]{"dive_number",
				"date", "location",
				"latitude", "longitude",
				"max_depth", "time_in",
				"time_out", "actual_bottom_time",
				"total_bottom_time", "end_pressure_group",
				"cumulative_dive_time", "exposure_O2",
				"cumulative_exposure_O2", "start_pressure",
				"end_pressure", "photos",
		        "measure_in"};
		
		// sortedBy is used as the ORDER BY clause unchanged.
		return scubaLogDB.query(DIVE_TABLE_NAME,
				columnsToFetch,
				null, null, null, null, sortedBy);
	}
	
	// Takes a dive parcel object and creates values in a content values object
	// for adding to the database
    private ContentValues contentValuesFromDiveParcel(SCUBALogDiveParcel diveParcel)
    {
    	String photoListString;
    	
    	// Maps each parcel field to its column; any column missing here is left NULL on insert and
    	// left unchanged on update.
    	ContentValues initialValues = new ContentValues();
    	
    	initialValues.put("dive_number", diveParcel.diveNumber);
    	initialValues.put("date", diveParcel.dateAndTimeIn);
    	initialValues.put("location", diveParcel.site);
    	initialValues.put("latitude", diveParcel.latitude);
    	initialValues.put("longitude", diveParcel.longitude);
    	initialValues.put("dive_shop", diveParcel.diveShop);
    	initialValues.put("boat_shore", diveParcel.boatShore);
    	initialValues.put("last_time_out", diveParcel.lastTimeOut);
    	// Pressure groups are single chars stored as one-character strings; pressureGroupFromDB
    	// turns them back into chars.
    	initialValues.put("last_pressure_group",
    			String.valueOf(diveParcel.lastPressureGroup));
    	initialValues.put("surface_interval", diveParcel.surfaceInterval);
    	initialValues.put("time_in", diveParcel.timeIn);
    	initialValues.put("start_pressure_group",
    			String.valueOf(diveParcel.startPressureGroup));
    	initialValues.put("max_depth", diveParcel.maxDepth);
    	initialValues.put("safety_stop", diveParcel.safetyStop);
    	initialValues.put("ppO2", diveParcel.partialPressureO2);
    	initialValues.put("ead", diveParcel.equivalentAirDepth);
    	initialValues.put("time_out", diveParcel.timeOut);
    	initialValues.put("actual_bottom_time", diveParcel.actualBottomTime);
    	initialValues.put("residual_nitrogen_time", diveParcel.residualNitrogenTime);
    	initialValues.put("total_bottom_time", diveParcel.totalBottomTime);
    	initialValues.put("end_pressure_group",
    			String.valueOf(diveParcel.endPressureGroup));
    	initialValues.put("cumulative_dive_time", diveParcel.cumulativeDiveTime);
    	initialValues.put("exposure_O2", diveParcel.exposureO2);
    	initialValues.put("cumulative_exposure_O2", diveParcel.cumulativeExposureO2);
    	initialValues.put("visibility", diveParcel.visibility);
    	initialValues.put("temperature", diveParcel.temperature);
    	initialValues.put("weather", diveParcel.weather);
    	initialValues.put("water", diveParcel.water);
    	initialValues.put("computer", diveParcel.computer);
    	initialValues.put("tank", diveParcel.tank);
    	initialValues.put("gas", diveParcel.gas);
    	initialValues.put("start_pressure", diveParcel.startPressure);
    	initialValues.put("end_pressure", diveParcel.endPressure);
    	initialValues.put("thermal", diveParcel.thermal);
    	initialValues.put("weight", diveParcel.weight);
    	initialValues.put("notes", diveParcel.notes);
    	
		// Convert the photo list to a string of & separated URIs
		// Will separate it when it is fetched
		if (diveParcel.photos != null && diveParcel.photos.size() != 0)
		{
			// Joins the photo URIs with '&', so two URIs a and b become "a&b"; a null or empty
			// list is stored as NULL.
			photoListString = diveParcel.photos.elementAt(0).toString();
		
			for (int i = 1; i < diveParcel.photos.size(); i++)
				photoListString += "&" + diveParcel.photos.elementAt(i).toString();
		
			initialValues.put("photos", photoListString);
		}
		else
			initialValues.put("photos", (String) null);

    	initialValues.put("buddy", diveParcel.buddy);
    	// Signature bitmaps are converted to byte arrays by the utility class for BLOB storage.
    	initialValues.put("buddy_signature",
    			SCUBALogUtilities.bitmapToByteArray(diveParcel.buddySignature));
    	initialValues.put("owsi_dm", diveParcel.owsiDM);
    	initialValues.put("owsi_dm_signature",
    			SCUBALogUtilities.bitmapToByteArray(diveParcel.owsiDMSignature));
    	initialValues.put("owsi_dm_number", diveParcel.owsiDMProNumber);
    	initialValues.put("measure_in", diveParcel.measureIn);
    	
    	return initialValues;
    }
    
    // Take a cursor and create a dive parcel object to return
    public SCUBALogDiveParcel diveParcelFromCursor(Cursor diveParcelCursor)
    {
    	String[] diveParcelMemberList;
    	String[] photoListArray;
    	
    	if (diveParcelCursor != null && diveParcelCursor.getCount() > 0)
    	{
	    	diveParcelMemberList = diveParcelCursor.getColumnNames();
	    	SCUBALogDiveParcel diveParcelToReturn = new SCUBALogDiveParcel();
	    	    	
	    	for (int i = 0; i < diveParcelMemberList.length; i++)
	    	{
	    		if (diveParcelMemberList[i].equals("dive_number"))
	    		{
	    			diveParcelToReturn.diveNumber = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("date"))
	    		{
	    			// The date column is read as a long here, while renumberAllDives reads it as
	    			// an int.
	    			diveParcelToReturn.dateAndTimeIn = diveParcelCursor.getLong(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("location"))
	    		{
	    			diveParcelToReturn.site = diveParcelCursor.getString(i);
	    		}
	    		
	    		else if (diveParcelMemberList[i].equals("latitude"))
	    		{
	    			diveParcelToReturn.latitude = diveParcelCursor.getDouble(i);
	    		}
	    		
	    		else if (diveParcelMemberList[i].equals("longitude"))
	    		{
	    			diveParcelToReturn.longitude = diveParcelCursor.getDouble(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("dive_shop"))
	    		{
	    			diveParcelToReturn.diveShop = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("boat_shore"))
	    		{
	    			diveParcelToReturn.boatShore = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("last_time_out"))
	    		{
	    			diveParcelToReturn.lastTimeOut = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("last_pressure_group"))
	    		{
	    			// Turns the stored text back into a char; NULL or empty text becomes a space.
	    			diveParcelToReturn.lastPressureGroup =
	    				pressureGroupFromDB(diveParcelCursor.getString(i));
	    		}

	    		else if (diveParcelMemberList[i].equals("surface_interval"))
	    		{
	    			diveParcelToReturn.surfaceInterval = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("time_in"))
	    		{
	    			diveParcelToReturn.timeIn = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("start_pressure_group"))
	    		{
	    			diveParcelToReturn.startPressureGroup =
	    				pressureGroupFromDB(diveParcelCursor.getString(i));
	    		}

	    		else if (diveParcelMemberList[i].equals("max_depth"))
	    		{
	    			diveParcelToReturn.maxDepth = diveParcelCursor.getString(i);	    			
	    		}

	    		else if (diveParcelMemberList[i].equals("safety_stop"))
	    		{
	    			diveParcelToReturn.safetyStop = diveParcelCursor.getInt(i);	    			
	    		}

	    		else if (diveParcelMemberList[i].equals("ppO2"))
	    		{
	    			diveParcelToReturn.partialPressureO2 = diveParcelCursor.getDouble(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("ead"))
	    		{
	    			diveParcelToReturn.equivalentAirDepth = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("time_out"))
	    		{
	    			diveParcelToReturn.timeOut = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("actual_bottom_time"))
	    		{
	    			diveParcelToReturn.actualBottomTime = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("residual_nitrogen_time"))
	    		{
	    			diveParcelToReturn.residualNitrogenTime = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("total_bottom_time"))
	    		{
	    			diveParcelToReturn.totalBottomTime = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("end_pressure_group"))
	    		{
	    			diveParcelToReturn.endPressureGroup =
	    				pressureGroupFromDB(diveParcelCursor.getString(i));
	    		}

	    		else if (diveParcelMemberList[i].equals("cumulative_dive_time"))
	    		{
	    			diveParcelToReturn.cumulativeDiveTime = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("exposure_O2"))
	    		{
	    			diveParcelToReturn.exposureO2 = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("cumulative_exposure_O2"))
	    		{
	    			diveParcelToReturn.cumulativeExposureO2 = diveParcelCursor.getInt(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("visibility"))
	    		{
	    			diveParcelToReturn.visibility = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("temperature"))
	    		{
	    			diveParcelToReturn.temperature = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("weather"))
	    		{
	    			diveParcelToReturn.weather = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("water"))
	    		{
	    			diveParcelToReturn.water = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("computer"))
	    		{
	    			diveParcelToReturn.computer = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("tank"))
	    		{
	    			diveParcelToReturn.tank = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("gas"))
	    		{
	    			diveParcelToReturn.gas = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("start_pressure"))
	    		{
	    			diveParcelToReturn.startPressure = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("end_pressure"))
	    		{
	    			diveParcelToReturn.endPressure = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("thermal"))
	    		{
	    			diveParcelToReturn.thermal = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("weight"))
	    		{
	    			diveParcelToReturn.weight = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("notes"))
	    		{
	    			diveParcelToReturn.notes = diveParcelCursor.getString(i);
	    		}
	    		
	    		else if (diveParcelMemberList[i].equals("photos"))
	    		{
	    			// Parse the photo list by ampersands
                	diveParcelToReturn.photos = new Vector<Uri> ();
                	
                	if (diveParcelCursor.getString(i) != null)
                	{
                		// Reverses the join in contentValuesFromDiveParcel: "a&b" becomes two
                		// URIs.
                		photoListArray = diveParcelCursor.getString(i).split("&");
                	
                		for (int j = 0; j < photoListArray.length; j++)
                    		diveParcelToReturn.photos.add(Uri.parse(photoListArray[j]));
                	}
	    		}

	    		else if (diveParcelMemberList[i].equals("buddy"))
	    		{
	    			diveParcelToReturn.buddy = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("buddy_signature"))
	    		{
	    			// Signature blobs are decoded back into bitmaps by the utility class.
	    			diveParcelToReturn.buddySignature =
	    					SCUBALogUtilities.byteArrayToBitmap(diveParcelCursor.getBlob(i));
	    		}

	    		else if (diveParcelMemberList[i].equals("owsi_dm"))
	    		{
	    			diveParcelToReturn.owsiDM = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("owsi_dm_signature"))
	    		{
	    			diveParcelToReturn.owsiDMSignature = 
	    					SCUBALogUtilities.byteArrayToBitmap(diveParcelCursor.getBlob(i));
	    		}

	    		else if (diveParcelMemberList[i].equals("owsi_dm_number"))
	    		{
	    			diveParcelToReturn.owsiDMProNumber = diveParcelCursor.getString(i);
	    		}

	    		else if (diveParcelMemberList[i].equals("measure_in"))
	    		{
	    			diveParcelToReturn.measureIn = diveParcelCursor.getInt(i);
	    		}
	    	}
	    	
	    	return diveParcelToReturn;
    	}
    	
    	return null;
    }
    
    // Convert pressure group column back into a char
    private char pressureGroupFromDB(String pressureGroupTextValue)
    {
    	// Returns the first character, so "B" gives 'B'; null or empty text gives ' '.
    	if (pressureGroupTextValue != null && pressureGroupTextValue.length() != 0)
    		return pressureGroupTextValue.charAt(0);
    	else
    		return ' ';
    }
	
	
	//***************************************************************
	// Certification Card handling
	//***************************************************************
	
	public boolean addCertification(ContentValues certificationCV)
	{
		// The caller supplies column names and values directly; renumbering then assigns
		// certification_number by date, whatever number was supplied.
		boolean addedToDB = scubaLogDB.insert(CERTIFICATION_TABLE_NAME, null, certificationCV) >= 0;

		if (addedToDB)
		{
			renumberAllCertifications();
		}

		return addedToDB;
	}
	
	public boolean updateCertification(long certificationNumber, ContentValues certificationCV)
	{
		// The row is matched by its current number; renumbering afterwards restores date order if
		// the date changed.
		boolean updatedInDB = (scubaLogDB.update(CERTIFICATION_TABLE_NAME, certificationCV,
				"certification_number =" + certificationNumber, null)) > 0;

		if (updatedInDB)
		{
			renumberAllCertifications();
		}

		return updatedInDB;

	}

	// Delete only if certification number matches
	public boolean deleteCertification(long certificationNumber)
	{
		// Renumbering after a delete closes the gap, so certifications 1, 2 and 3 become 1 and 2
		// after deleting number 2.
		boolean deletedInDB = (scubaLogDB.delete(CERTIFICATION_TABLE_NAME, 
				"certification_number =" + certificationNumber, null)) > 0;

		if (deletedInDB)
		{
			renumberAllCertifications();
		}

		return deletedInDB;
	}

	// Renumbering the certifications based on date
	public void renumberAllCertifications()
	{
		ContentValues cv = new ContentValues();
		Cursor c = fetchAllCertifications();

		if (c != null && c.moveToFirst())
		{
			int certificationNumberColumnIndex = c.getColumnIndex("certification_number");
			int cumulativeCertificationNumber = 0;

			// First pass to renumber with negative numbers so that there is no duplication
			// while changing numbers
			do 
			{
				cv.put("certification_number", --cumulativeCertificationNumber);
				scubaLogDB.update(CERTIFICATION_TABLE_NAME, cv,
						"certification_number = " + c.getInt(certificationNumberColumnIndex),
						null);
				cv.clear();
			}	while (c.moveToNext());

			// A fresh query is needed because the second pass finds rows by the negative numbers
			// just written.
			c.close();

			// Fetch the certifications again in date order
			c = fetchAllCertifications();

			if (c != null && c.moveToFirst())
			{
				cumulativeCertificationNumber = 0;

				// Second pass through to renumber correctly
				do 
				{
					cv.put("certification_number", ++cumulativeCertificationNumber);
					scubaLogDB.update(CERTIFICATION_TABLE_NAME, cv,
							"certification_number = " + c.getInt(certificationNumberColumnIndex),
							null);
					cv.clear();
				}	while (c.moveToNext());
			}
			else
			{
				// ERROR no certs
				Log.e("RENUMBER CERTIFICATION", "Lost the certs - BUG");
			}
		}

		// When the rows were renumbered, c is by now the second cursor, so this closes it.
		c.close();
	}

	// Return the certification values from a selected row
	public ContentValues fetchCertification(int certificationNumber) throws SQLException
	{
		// Reads all columns, so the returned values include the card image blob; null when no row
		// matches.
		Cursor certificationCursor = scubaLogDB.query(CERTIFICATION_TABLE_NAME, null, 
				"certification_number = " + certificationNumber, 
				null, null, null, null);

		ContentValues certificationCV = null;

		if (certificationCursor != null && certificationCursor.moveToFirst())
		{
			certificationCV = certificationValuesFromCursor(certificationCursor);
		}

		certificationCursor.close();

		return certificationCV;
	}

	// Cursor for all certifications
	public Cursor fetchAllCertifications()
	{
		// A ContentValues built from this cursor holds only these keys; renumberAllCertifications
		// relies on certification_number and on the date ordering.
		String[] columnsToFetch = new String[]{ "_id", "certification_number",
				"certification_date",
				"certification",
				"certification_photos"};

		return scubaLogDB.query(CERTIFICATION_TABLE_NAME,
				columnsToFetch,
				null, null, null, null,
				"certification_date");
	}
	
	/**
	 * Copies the cursor's current row into ContentValues keyed by column name: number as int, date
	 * as long, card image as blob and every other column, _id included, as a string. Returns null
	 * for a null or empty cursor.
	 */
	public ContentValues certificationValuesFromCursor(Cursor certificationCursor)
    {
	    	String[] certificationCVMemberList;

	    	if (certificationCursor != null && certificationCursor.getCount() > 0)
	    	{
	    		certificationCVMemberList = certificationCursor.getColumnNames();
	    		ContentValues certificationCVToReturn = new ContentValues();

	    		for (int i = 0; i < certificationCVMemberList.length; i++)
	    		{
	    			if (certificationCVMemberList[i].equals("certification_number"))
	    			{
	    				certificationCVToReturn.put("certification_number",
	    						certificationCursor.getInt(i));
	    			}
	    			else if (certificationCVMemberList[i].equals("certification_date"))
	    			{
	    				certificationCVToReturn.put("certification_date",
	    						certificationCursor.getLong(i));
	    			}
	    			else if (certificationCVMemberList[i].equals("certification_card_image"))
	    			{
	    				certificationCVToReturn.put("certification_card_image",
	    						certificationCursor.getBlob(i));
	    			}
	    			else
	    			{
	    				certificationCVToReturn.put(certificationCVMemberList[i], certificationCursor.getString(i));
	    			}
	    		}

	    		return certificationCVToReturn;
	    	}

	    	return null;
    }
	
	
	//***************************************************************
	// Dive Site Log handling
	//***************************************************************
	
	public boolean addSite(SCUBALogSiteParcel siteParcel)
	{
		// Inserts the site, then renumbers all sites so numbers follow name order.
		boolean addedToDB = scubaLogDB.insert(SITE_TABLE_NAME, null, contentValuesFromSiteParcel(siteParcel)) >= 0;
		
		if (addedToDB)
		{
			renumberAllSites();
		}
		
		return addedToDB;
	}
	
	public boolean updateSite(long siteNumber, SCUBALogSiteParcel siteParcel)
	{
		// Matched by current site_number; renaming a site can move it in name order, which the
		// renumber then reflects.
		boolean updatedInDB = (scubaLogDB.update(SITE_TABLE_NAME, contentValuesFromSiteParcel(siteParcel),
    			"site_number =" + siteNumber, null)) > 0;
    	
    	if (updatedInDB)
    	{
    		renumberAllSites();
    	}
    	
    	return updatedInDB;
	}
	
	// Delete only if site number matches
	public boolean deleteSite(long siteNumber)
	{
		// Renumbering after a delete shifts the numbers of later sites down by one.
		boolean deletedInDB = (scubaLogDB.delete(SITE_TABLE_NAME, 
				"site_number =" + siteNumber, null)) > 0;
		
		if (deletedInDB)
		{
			renumberAllSites();
		}
		
		return deletedInDB;
	}
	
	// Renumbering the sites based on name
	public void renumberAllSites()
	{
		Cursor c = fetchAllSites();
		boolean outOfOrder = false;
		
		if (c != null && c.moveToFirst())
		{
			int siteNumberColumnIndex = c.getColumnIndex("site_number");
   			int siteNumber = 0;
   					
   			// Infer the site number by renumbering until there is an out_of_order site
   			// If no items out of order, don't do anything.
   			// Otherwise, worry about them.
   			
   			// First pass through to see if there are any out of order sites
   			do 
   			{
   				int currentSiteNumber = c.getInt(siteNumberColumnIndex);
   				
   				// siteNumber advances only on a match, so after the loop it holds the last
   				// in-order number.
   				if (currentSiteNumber == siteNumber + 1)
   					siteNumber = currentSiteNumber;
   				else
   					outOfOrder = true;
   				
   			} while (!outOfOrder && c.moveToNext());
   			
   			if (outOfOrder)
   			{
   				ContentValues cv = new ContentValues();		
   				// Index of the first out-of-order site; rows before it keep their numbers.
   				int savedPosition = c.getPosition();
   				int tempNumbering = 0;
   				
   				// First pass to renumber with negative numbers so that there is no duplication
   				// while changing numbers
	               	do 
               	{
   					// Temporary negative numbers avoid UNIQUE collisions while final numbers are
   					// reassigned.
   					cv.put("site_number", --tempNumbering);
   	               	scubaLogDB.update(SITE_TABLE_NAME, cv,
   	               			"site_number = " + c.getInt(siteNumberColumnIndex),
   	               			null);
   	               	cv.clear();
               	}	while (c.moveToNext());

	               	c.close();
           			
	               	// Go back to the first out of order site
           		c = fetchAllSites();
           		c.moveToPosition(savedPosition);
           		cv = new ContentValues();
        				
           		// Second pass through to renumber correctly, continuing after the last in-order site
           		do 
           		{
					// Continues from the last in-order number, so the numbers stay consecutive
					// from 1.
					cv.put("site_number", ++siteNumber);
	               	scubaLogDB.update(SITE_TABLE_NAME, cv,
	               			"site_number = " + c.getInt(siteNumberColumnIndex),
	               			null);
	               	cv.clear();
				}	while (c.moveToNext());
   			}
		}
		// Closes whichever cursor is current at this point.
		c.close();
	}
	

	// Return a site parcel from a selected row
	public SCUBALogSiteParcel fetchSiteParcel(int siteNumber) throws SQLException
	{
		// Returns the full-column parcel for that number, or null when none exists.
		Cursor siteParcelCursor = scubaLogDB.query(SITE_TABLE_NAME, null,
				"site_number =" + siteNumber,
				null, null, null, null);
		
		SCUBALogSiteParcel siteParcelToReturn = null;
		
		if (siteParcelCursor != null && siteParcelCursor.moveToFirst())
		{
			// Return an actual siteParcel or null if there isn't one
			siteParcelToReturn = siteParcelFromCursor(siteParcelCursor);
		}
		siteParcelCursor.close();
		
		return siteParcelToReturn;
	}
	
	// Return a site parcel from a selected database name
	public SCUBALogSiteParcel fetchSiteParcel(String siteName) throws SQLException
	{
		// The name is bound as an argument rather than concatenated; String.valueOf turns a null
		// name into the text "null". Because names are not unique, only the first match is
		// returned.
		Cursor siteParcelCursor = scubaLogDB.query(SITE_TABLE_NAME, null, 
				"site_name = ?", 
				new String[]{String.valueOf(siteName)}, null, null, null);
		
		SCUBALogSiteParcel siteParcelToReturn = null;
		
		if (siteParcelCursor != null && siteParcelCursor.moveToFirst())
		{
			// Return an actual siteParcel or null if there isn't one
			siteParcelToReturn = siteParcelFromCursor(siteParcelCursor);
		}
		siteParcelCursor.close();
		
		return siteParcelToReturn;
	}

	// Cursor for all sites
	public Cursor fetchAllSites()
	{
		// Sorted by name, the order renumberAllSites depends on; parcels built from this cursor
		// fill only these fields.
		String[] columnsToFetch = new String[]{"_id", "site_number", 
				"site_name", "site_location",
				"site_latitude", "site_longitude",
		        "site_photos"};
		
		return scubaLogDB.query(SITE_TABLE_NAME,
				columnsToFetch,
				null, null, null, null, "site_name");
	}
	
	// Create a content values object from a dive site parcel
    private ContentValues contentValuesFromSiteParcel(SCUBALogSiteParcel siteParcel)
    {
    	String photoListString;
    	
    	// Same mapping scheme as for dives, with the "site_" column prefix.
    	ContentValues initialValues = new ContentValues();
    	
    	initialValues.put("site_number", siteParcel.siteNumber);
    	initialValues.put("site_name", siteParcel.name);
    	initialValues.put("site_location", siteParcel.location);
    	initialValues.put("site_latitude", siteParcel.latitude);
    	initialValues.put("site_longitude", siteParcel.longitude);
    	initialValues.put("site_dive_shop", siteParcel.diveShop);
    	initialValues.put("site_boat_shore", siteParcel.boatShore);
    	initialValues.put("site_type", siteParcel.type);
    	initialValues.put("site_min_depth", siteParcel.minDepth);
    	initialValues.put("site_max_depth", siteParcel.maxDepth);
    	initialValues.put("site_avg_depth", siteParcel.avgDepth);
    	initialValues.put("site_visibility", siteParcel.visibility);
    	initialValues.put("site_temperature", siteParcel.temperature);
    	initialValues.put("site_water", siteParcel.water);
    	initialValues.put("site_notes", siteParcel.notes);
    	
		// Convert the photo list to a string of & separated URIs
		// Will separate it when it is fetched
		if (siteParcel.photos.size() != 0)
		{
			photoListString = siteParcel.photos.elementAt(0).toString();
		
			for (int i = 1; i < siteParcel.photos.size(); i++)
				photoListString += "&" + siteParcel.photos.elementAt(i).toString();
		
			initialValues.put("site_photos", photoListString);
		}
		else
			initialValues.put("site_photos", (String) null);
    	
    	initialValues.put("site_measure_in", siteParcel.measureIn);
    	
    	return initialValues;
    }
    
    // Take a cursor and create a site parcel object to return
    public SCUBALogSiteParcel siteParcelFromCursor(Cursor siteParcelCursor)
    {
    	String[] siteParcelMemberList;
    	String[] photoListArray;
    	
    	if (siteParcelCursor != null && siteParcelCursor.getCount() > 0)
    	{
	    	siteParcelMemberList = siteParcelCursor.getColumnNames();
	    	SCUBALogSiteParcel siteParcelToReturn = new SCUBALogSiteParcel();
	    	    	
	    	for (int i = 0; i < siteParcelMemberList.length; i++)
	    	{
	    		if (siteParcelMemberList[i].equals("site_number"))
	    		{
	    			siteParcelToReturn.siteNumber = siteParcelCursor.getInt(i);
	    		}
	    		else if (siteParcelMemberList[i].equals("site_name"))
	    		{
	    			siteParcelToReturn.name = siteParcelCursor.getString(i);
	    		}
	    		else if (siteParcelMemberList[i].equals("site_location"))
	    		{
	    			siteParcelToReturn.location = siteParcelCursor.getString(i);
	    		}
	    		else if (siteParcelMemberList[i].equals("site_latitude"))
	    		{
	    			siteParcelToReturn.latitude = siteParcelCursor.getDouble(i);
	    		}
	    		else if (siteParcelMemberList[i].equals("site_longitude"))
	    		{
	    			siteParcelToReturn.longitude = siteParcelCursor.getDouble(i);
	    		}
	    		else if (siteParcelMemberList[i].equals("site_dive_shop"))
	    		{
	    			siteParcelToReturn.diveShop = siteParcelCursor.getString(i);
	    		}
	    		else if (siteParcelMemberList[i].equals("site_boat_shore"))
	    		{
	    			siteParcelToReturn.boatShore = siteParcelCursor.getString(i);
	    		}
	    		else if (siteParcelMemberList[i].equals("site_type"))
	    		{
	    			siteParcelToReturn.type = siteParcelCursor.getString(i);
	    		}
	    		else if (siteParcelMemberList[i].equals("site_min_depth"))
	    		{
	    			siteParcelToReturn.minDepth = siteParcelCursor.getString(i);	    			
	    		}
	    		else if (siteParcelMemberList[i].equals("site_max_depth"))
	    		{
	    			siteParcelToReturn.maxDepth = siteParcelCursor.getString(i);	    			
	    		}
	    		else if (siteParcelMemberList[i].equals("site_avg_depth"))
	    		{
	    			siteParcelToReturn.avgDepth = siteParcelCursor.getString(i);	    			
	    		}
	    		else if (siteParcelMemberList[i].equals("site_visibility"))
	    		{
	    			siteParcelToReturn.visibility = siteParcelCursor.getString(i);
	    		}
	    		else if (siteParcelMemberList[i].equals("site_temperature"))
	    		{
	    			siteParcelToReturn.temperature = siteParcelCursor.getString(i);	    			
	    		}
	    		else if (siteParcelMemberList[i].equals("site_water"))
	    		{
	    			siteParcelToReturn.water = siteParcelCursor.getString(i);	    			
	    		}
	    		else if (siteParcelMemberList[i].equals("site_notes"))
	    		{
	    			siteParcelToReturn.notes = siteParcelCursor.getString(i);	    			
	    		}
	    		else if (siteParcelMemberList[i].equals("site_photos"))
	    		{
	    			// Parse the photo list by ampersands
                	siteParcelToReturn.photos = new Vector<Uri> ();
                	
                	if (siteParcelCursor.getString(i) != null)
                	{
                		photoListArray = siteParcelCursor.getString(i).split("&");
                	
                		for (int j = 0; j < photoListArray.length; j++)
                    		siteParcelToReturn.photos.add(Uri.parse(photoListArray[j]));
                	}
	    		}
	    		else if (siteParcelMemberList[i].equals("site_measure_in"))
	    		{
	    			siteParcelToReturn.measureIn = siteParcelCursor.getInt(i);	    			
	    		}

	    	}
	    	
	    	return siteParcelToReturn;
    	}
    	
    	return null;
    }
    
    
    //***************************************************************
	// Photo handling
	//***************************************************************
	
	// Stores a scaled copy of the photo, or counts one more use if it is already stored
	public boolean addPhoto(SCUBALogUtilities diveLogUtilitiesObject, Uri photoURI)
	{
		boolean photoAddedSuccessfully = false;
		Cursor photoTableCursor;
		String queryString;
		String[] queryArgs = new String[]{photoURI.toString()};

		String[] columnsToFetch = new String[]{"number_of_uses"};
    	queryString = "uri = ?";
    			
    	photoTableCursor = scubaLogDB.query(PHOTO_TABLE_NAME, columnsToFetch, queryString, queryArgs, null, null, null);
    	
    	if (photoTableCursor != null)
    	{
    		// Ties the cursor to the activity lifecycle; each branch stops managing it before
    		// closing it, so the activity is not left holding a closed cursor.
    		theActivity.startManagingCursor(photoTableCursor);
    		
    		if (photoTableCursor.moveToFirst())
    		{
				// Photo already exists in database
				// Update the number of uses and save it off again with the URI as the key
    			ContentValues cv = new ContentValues();
    			int numberOfUses = photoTableCursor.getInt(photoTableCursor.getColumnIndex("number_of_uses"));
    			// Example: a photo used by two logs has count 2 and becomes 3.
    			cv.put("number_of_uses", ++numberOfUses);
    			theActivity.stopManagingCursor(photoTableCursor);
    			photoTableCursor.close();
    			
    			photoAddedSuccessfully =
    				(scubaLogDB.update(PHOTO_TABLE_NAME, cv,
    				queryString, queryArgs)) > 0;
    		}
    		else
    		{
				// Not stored yet: scale the photo and store it as a blob
    			theActivity.stopManagingCursor(photoTableCursor);
    			photoTableCursor.close();
    				
    			Bitmap photoBitmap = SCUBALogUtilities.createScaledBitmapFromURI(theActivity, diveLogUtilitiesObject, photoURI);
    				
    			if (photoBitmap != null)
    			{
    				ContentValues cvForBLOB = new ContentValues();

	    			cvForBLOB.put("uri", photoURI.toString());
	    			cvForBLOB.put("number_of_uses", 1);
	    				
					byte[] photoByteArrayForBLOB = SCUBALogUtilities.bitmapToByteArray(photoBitmap);
					cvForBLOB.put("photo", photoByteArrayForBLOB);
					
					// The bytes are already extracted, so the bitmap's pixel memory can be
					// released at once; System.gc only requests a collection.
					photoBitmap.recycle();
					System.gc();
						
					photoAddedSuccessfully = (scubaLogDB.insert(PHOTO_TABLE_NAME, null, cvForBLOB) >= 0);
    			}
    		}
		}
		
		return photoAddedSuccessfully;
	}
	
	/**
	 * Lowers the URI's use count and deletes the row once it would reach zero: a count of 2
	 * becomes 1, while a count of 1 removes the photo. Returns false when the URI is not stored.
	 */
	public boolean deletePhoto(Uri photoURI)
	{
		boolean photoDeletedSuccessfully = false;
		Cursor photoTableCursor;
		String queryString;
		String[] queryArgs = new String[]{photoURI.toString()};

		queryString = "uri = ?";
		
    	photoTableCursor = scubaLogDB.query(PHOTO_TABLE_NAME, null, queryString, queryArgs, null, null, null);
    	
    	if (photoTableCursor != null && photoTableCursor.moveToFirst())
    	{
			// Get the number of uses to see if it needs to be deleted
    		// If not, update it with a lower usage count
    		int numberOfUses = photoTableCursor.getInt(photoTableCursor.getColumnIndex("number_of_uses"));
    		photoTableCursor.close();
			
    		if (--numberOfUses > 0)
    		{
    			ContentValues cv = new ContentValues();
    			cv.put("number_of_uses", numberOfUses);
    				
    			photoDeletedSuccessfully =
    				(scubaLogDB.update(PHOTO_TABLE_NAME, cv,
    				queryString, queryArgs)) > 0;
    		}
    		else
    		{
    			photoDeletedSuccessfully =
    				scubaLogDB.delete(PHOTO_TABLE_NAME, 
    				queryString,
    				queryArgs) > 0;
    		}
		}
		else if (photoTableCursor != null)
			photoTableCursor.close();
		
		return photoDeletedSuccessfully;
	}
	
	/**
	 * Returns the decoded stored bitmap, or null when the URI has no row.
	 */
	public Bitmap fetchPhoto(Uri photoURI)
	{
		Cursor c;
		byte[] photoBlob;
		Bitmap bitmapToReturn = null;
		String[] requestedColumn = new String[]{"photo"};
		
		c = scubaLogDB.query(PHOTO_TABLE_NAME, requestedColumn,
				"uri = ?",
				new String[]{photoURI.toString()}, null, null, null);
		
		if (c != null && c.moveToFirst())
		{
			photoBlob = c.getBlob(c.getColumnIndex("photo"));
			c.close();
		
			bitmapToReturn = SCUBALogUtilities.byteArrayToBitmap(photoBlob);
		}
		else if (c != null)
			c.close();

		return bitmapToReturn;
	}
	
	/**
	 * Sets every count to 0; afterwards addPhoto on a stored URI raises its count to 1, and
	 * deleteUnusedPhotos removes the rows still at 0.
	 */
	public void resetPhotos()
	{
		ContentValues cv = new ContentValues();
		cv.put("number_of_uses", 0);
		scubaLogDB.update(PHOTO_TABLE_NAME, cv, null, null);
	}
	
	public void deleteUnusedPhotos()
	{
		// Removes every photo whose count is zero, such as rows left at 0 after resetPhotos.
		scubaLogDB.delete(PHOTO_TABLE_NAME, "number_of_uses = 0", null);
	}
}
