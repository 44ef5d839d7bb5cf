/*
 * Fills the dive form views of the given Activity from a dive and reads them back, and also saves,
 * deletes, renumbers, emails and uploads dives. A dive comes in either as a database dive number
 * in the intent or as a parcel in the intent, and setInitialValues chooses which.
 * setInitialValuesFromDiveParcel writes each parcel field into its view and shows or hides rows
 * based on computer, gas and SAC rate. makeDiveParcel reads the views back into a parcel, and
 * saveDiveToDB adds or updates it. Both choices depend on the shared dbDiveNumber: 0 means a new
 * dive and a positive value means an existing row. Signatures are kept in fields instead of views,
 * and emailing a range of dives runs as an AsyncTask.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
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

public class SCUBALogDiveUtilities {
	
	/**
	 * Database number of the dive in the form. 0 makes saveDiveToDB add a new row, a positive
	 * value makes it update that row, and a negative value (such as the -1 intent default) makes
	 * it return false without touching the database.
	 */
	private int dbDiveNumber;
	private SCUBALogUtilities utility;
	private Activity theActivity;
	
	/**
	 * The signatures are kept here because the buttons only show them as backgrounds.
	 * makeDiveParcel gets them back through getSavedSignature.
	 */
	private Bitmap savedBuddySignature;
	private Bitmap savedOWSIDMSignature;
	/**
	 * Set by saveCumulativeDiveTime. getTimeField returns it for the cumulative dive time id in
	 * place of the value shown in the view.
	 */
	private int savedCumulativeDiveTime;
	

	/**
	 * With a null intent, dbDiveNumber keeps its default of 0, so a later save adds a new dive. An
	 * intent without the extra gives -1.
	 */
	public SCUBALogDiveUtilities(Activity theActivity,SCUBALogUtilities utility, Intent intent) {
		this.theActivity = theActivity;
		this.utility = utility;
		if(intent != null)
			dbDiveNumber  = intent.getIntExtra("cc.lorrero.scubalog.db_dive_number", -1);
	}
	
	/**
	 * The hints are only set when editing. A positive dive number loads from the database and
	 * shows a toast on failure. Zero or a negative number builds the form from the intent's
	 * parcels instead.
	 */
	public boolean setInitialValues(int forActivity, Intent intent, boolean forEditing){
		boolean success = true;
		if(forEditing) {
			utility.setDateHint(R.id.date);
			utility.setLatLongHint(R.id.latitude);
			utility.setLatLongHint(R.id.longitude);
		}
		// The current dbDiveNumber is the default, so an intent without the extra keeps the value
		// the constructor set.
		dbDiveNumber = intent.getIntExtra("cc.lorrero.scubalog.db_dive_number",dbDiveNumber);
		if( dbDiveNumber > 0 ) {
			if(setInitialValuesFromDBForDiveNumber(forActivity, dbDiveNumber) == false) {
				utility.makeToast("No dive number " + dbDiveNumber,Toast.LENGTH_LONG);
				success = false;
			}
		} else {
			success = setInitialValuesFromParcelsInIntent(forActivity, intent);	
		}
		return success;
	}
	
	/**
	 * Opens its own adapter and closes it before filling the views. Returns false for a
	 * non-positive number or when no parcel is found.
	 */
	public boolean setInitialValuesFromDBForDiveNumber(int forActivity, int diveNumber ) {
		boolean success = false;
		if(diveNumber > 0){
			SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
			diveDB.open();
			SCUBALogDiveParcel diveParcel = diveDB.fetchDiveParcel(diveNumber);
			diveDB.close();
			if(diveParcel != null) 
				success = setInitialValuesFromDiveParcel(forActivity,diveParcel);
		} 		
		return success;
	}

	/**
	 * With no parcel in the intent, a blank dive is built. A parcel together with dbDiveNumber 0
	 * is used as a template for a new dive: makeIntoNewDive resets the per-dive values but keeps
	 * site, gear, conditions, buddy and units. A selected site parcel is applied last, so its
	 * values replace the template's site fields.
	 */
	public boolean setInitialValuesFromParcelsInIntent(int forActivity, Intent intent) {
		SCUBALogDiveParcel diveParcel = intent.getParcelableExtra("cc.lorrero.scubalog.dive_parcel");
		if(diveParcel == null){
			diveParcel = new SCUBALogDiveParcel();
			makeIntoNewDive(diveParcel);
		} else if(dbDiveNumber == 0){
			makeIntoNewDive(diveParcel);
		}
		boolean setSuccessful = setInitialValuesFromDiveParcel(forActivity,diveParcel);
		SCUBALogSiteParcel siteParcel = intent.getParcelableExtra("cc.lorrero.scubalog.selected_site_for_dive");
		if(siteParcel != null)
			setFieldsFromSiteParcel(siteParcel);
		return setSuccessful;
	}
	
	/**
	 * Resets the per-dive fields, using -1, a space or null to mean empty. It then takes the next
	 * dive number and the running cumulative time from the last row of all dives. If there are no
	 * rows, the number stays at firstDiveNumber and the cumulative time stays at 0.
	 */
	private void makeIntoNewDive(SCUBALogDiveParcel diveParcel) {
		diveParcel.diveNumber = SCUBALogGlobals.firstDiveNumber;
		// Milliseconds divided by 60000 gives whole minutes since the epoch, the unit used when
		// this value is compared with the date column below.
		diveParcel.dateAndTimeIn = System.currentTimeMillis()/60000;
		diveParcel.lastTimeOut = -1;
		diveParcel.lastPressureGroup = ' ';
		diveParcel.surfaceInterval = -1;
		diveParcel.timeIn = -1;
		diveParcel.startPressureGroup = ' ';
		diveParcel.maxDepth = null;
		diveParcel.safetyStop = -1;
		diveParcel.partialPressureO2 = 0.0;
		diveParcel.equivalentAirDepth = null;
		diveParcel.timeOut = -1;
		diveParcel.actualBottomTime = -1;
		diveParcel.residualNitrogenTime = -1;
		diveParcel.totalBottomTime = -1;
		diveParcel.cumulativeDiveTime = 0;
		diveParcel.endPressureGroup = ' ';
		diveParcel.cumulativeDiveTime = 0;
		diveParcel.exposureO2 = 0;
		diveParcel.cumulativeExposureO2 = 0;
		diveParcel.startPressure = null;
		diveParcel.endPressure = null;
		diveParcel.notes = null;
		diveParcel.photos = null;
		// The old OWSI/DM bitmap is recycled before the reference is dropped so its pixel memory
		// is freed. The buddy signature is left in place.
		if(diveParcel.owsiDMSignature != null) diveParcel.owsiDMSignature.recycle();
		diveParcel.owsiDMSignature = null;
		SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
		diveDB.open();
		Cursor cursor = diveDB.fetchAllDives();
		if( cursor != null && cursor.getCount() > 0)  {
			cursor.moveToLast();
			// The new number is the last row's dive number plus one. For example, a last dive of
			// 41 gives 42.
			diveParcel.diveNumber = cursor.getInt(cursor.getColumnIndex("dive_number")) + 1;
			diveParcel.cumulativeDiveTime = cursor.getInt(cursor.getColumnIndex("cumulative_dive_time"));
			// The gap is the new start minus the previous start minus the previous bottom time,
			// all in minutes. For example, 10000 - 9800 - 45 = 155, which is inside the 1440
			// window.
			long minutesSinceLastDive = diveParcel.dateAndTimeIn - cursor.getInt(cursor.getColumnIndex("date")) - cursor.getInt(cursor.getColumnIndex("actual_bottom_time"));
			// previous dive within the last day: carry over its time out and pressure group
			if(minutesSinceLastDive > 0 && minutesSinceLastDive < 1440L){
				diveParcel.lastTimeOut = cursor.getInt(cursor.getColumnIndex("time_out"));
				// Only the first character of the stored end pressure group is kept.
				diveParcel.lastPressureGroup = cursor.getString(cursor.getColumnIndex("end_pressure_group")).charAt(0);
			}
		}
		cursor.close();
		diveDB.close();		
	}
	
	/**
	 * Returns false only for a null parcel. Otherwise every view is filled in a fixed order.
	 * gasifyFields runs after computerizeFields and sets the EAD and O2 exposure rows again, so
	 * its rule is the final one for those rows.
	 */
	public boolean setInitialValuesFromDiveParcel(int forActivity, SCUBALogDiveParcel diveParcel){
		boolean success;
		if(diveParcel != null) {
			// Runs first because guessMeasure can strip unit text from the parcel's strings and
			// set measureIn before those strings are shown below.
			setMeasures(diveParcel);
			setPrefixedDiveNumber(R.id.dive_number,diveParcel.diveNumber);
			utility.setDateField(R.id.date,diveParcel.dateAndTimeIn);
			utility.setTextField(R.id.site,diveParcel.site);
			// ACTIVITY_DIVE_DISPLAY is the request code displayDive uses. Only in that case is the map
			// button removed when setLatLongFields returns false.
			if (utility.setLatLongFields(R.id.latitude,diveParcel.latitude,R.id.longitude,diveParcel.longitude) == false)
				if(forActivity == SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY)
					((LinearLayout)theActivity.findViewById(R.id.site_line)).removeView((Button)theActivity.findViewById(R.id.map));
			utility.setTextField(R.id.dive_shop,diveParcel.diveShop);
			utility.setTextField(R.id.boat_shore,diveParcel.boatShore);
			utility.setRadioButton(new int[] {R.id.measure_in_imperial,R.id.measure_in_metric}, diveParcel.measureIn);
			utility.setTimeField(R.id.last_time_out,diveParcel.lastTimeOut,false);
			utility.setPressureGroup(R.id.last_pressure_group,diveParcel.lastPressureGroup);
			utility.setTimeField(R.id.surface_interval,diveParcel.surfaceInterval,false);
			utility.setTimeField(R.id.time_in,diveParcel.timeIn,false);
			utility.setPressureGroup(R.id.start_pressure_group,diveParcel.startPressureGroup);
			utility.setTextField(R.id.max_depth,diveParcel.maxDepth);
			utility.setTimeField(R.id.safety_stop,diveParcel.safetyStop,false);
			utility.setDoubleField(R.id.ppO2,diveParcel.partialPressureO2);
			utility.setTextField(R.id.ead,diveParcel.equivalentAirDepth);
			utility.setTimeField(R.id.time_out,diveParcel.timeOut,false);
			utility.setTimeField(R.id.actual_bottom_time,diveParcel.actualBottomTime,false);
			utility.setTimeField(R.id.residual_nitrogen_time,diveParcel.residualNitrogenTime,false);
			utility.setTimeField(R.id.total_bottom_time,diveParcel.totalBottomTime,false);
			utility.setPressureGroup(R.id.end_pressure_group,diveParcel.endPressureGroup);
			utility.setTimeField(R.id.cumulative_dive_time,diveParcel.cumulativeDiveTime,true);
			utility.setIntField(R.id.exposure_O2,diveParcel.exposureO2);
			utility.setIntField(R.id.cumulative_exposure_O2,diveParcel.cumulativeExposureO2);
			utility.setTextField(R.id.visibility,diveParcel.visibility);
			utility.setTextField(R.id.temperature,diveParcel.temperature);
			utility.setTextField(R.id.weather,diveParcel.weather);
			utility.setTextField(R.id.water_condition,diveParcel.water);
			utility.setTextField(R.id.computer,diveParcel.computer);
			computerizeFields(diveParcel.computer);
			utility.setTextField(R.id.tank,diveParcel.tank);
			utility.setTextField(R.id.gas,diveParcel.gas);
			gasifyFields(diveParcel.gas,diveParcel.computer);
			utility.setTextField(R.id.start_pressure,diveParcel.startPressure);
			utility.setTextField(R.id.end_pressure,diveParcel.endPressure);
			// Uses the parcel's values, not the views, to decide whether the SAC rate row appears.
			sacsifyFields(diveParcel.actualBottomTime, diveParcel.maxDepth, diveParcel.startPressure, diveParcel.endPressure, diveParcel.measureIn);
			utility.setTextField(R.id.thermal,diveParcel.thermal);
			utility.setTextField(R.id.weight,diveParcel.weight);
			utility.setTextField(R.id.notes,diveParcel.notes);
			// Clearing first stops a reload from adding the same photos to the gallery twice.
			utility.clearImagesFromGallery(R.id.photos);
			// The null check is in the loop condition, so a parcel without photos adds nothing.
			for(int i = 0; diveParcel.photos != null && i < diveParcel.photos.size(); i++)
				utility.addImageToGallery(diveParcel.photos.elementAt(i),R.id.photos,false);
			utility.setTextField(R.id.buddy,diveParcel.buddy);
			savedBuddySignature = diveParcel.buddySignature;
			setSignatureButton(forActivity,R.id.buddy_signature,savedBuddySignature);
			utility.setTextField(R.id.owsi_dm, diveParcel.owsiDM);
			savedOWSIDMSignature = diveParcel.owsiDMSignature;
			setSignatureButton(forActivity,R.id.owsi_dm_signature,savedOWSIDMSignature);
			utility.setTextField(R.id.owsi_dm_number, diveParcel.owsiDMProNumber);
			success = true;
		} else {
			success = false;
		}
		return success;
		
	}
	
	/**
	 * Overwrites the site, position, shop, boat/shore and units. The result of setLatLongFields is
	 * ignored here, so the map button is never removed by this path.
	 */
	public void setFieldsFromSiteParcel(SCUBALogSiteParcel siteParcel) {
		utility.setTextField(R.id.site,siteParcel.name);
		utility.setLatLongFields(R.id.latitude,siteParcel.latitude,R.id.longitude,siteParcel.longitude);
		utility.setTextField(R.id.dive_shop,siteParcel.diveShop);
		utility.setTextField(R.id.boat_shore,siteParcel.boatShore);
		utility.setRadioButton(new int[] {R.id.measure_in_imperial,R.id.measure_in_metric}, siteParcel.measureIn);
	}
	
	/**
	 * Hides the pressure group and nitrogen time rows when a computer was used and
	 * alwaysShowPGFields is off. The last pressure group label and field become INVISIBLE rather
	 * than GONE, so they still hold their space in their row.
	 */
	public void computerizeFields(String computer) {
		int visibility = (usedComputer(computer) && SCUBALogGlobals.alwaysShowPGFields == false) ? View.GONE : View.VISIBLE;
		theActivity.findViewById(R.id.last_pressure_group_label).setVisibility( (visibility == View.GONE) ?  View.INVISIBLE : visibility);
		theActivity.findViewById(R.id.last_pressure_group).setVisibility( (visibility == View.GONE) ?  View.INVISIBLE : visibility);
		theActivity.findViewById(R.id.start_pg_row).setVisibility(visibility);
		theActivity.findViewById(R.id.rnt_row).setVisibility(visibility);
		theActivity.findViewById(R.id.tbt_row).setVisibility(visibility);
		// Only hides these rows. Showing them again is left to gasifyFields.
		if(usedComputer(computer) && SCUBALogGlobals.alwaysShowEANxFields == false) {
			theActivity.findViewById(R.id.ead_row).setVisibility(View.GONE);
			theActivity.findViewById(R.id.exposure_O2_row).setVisibility(View.GONE);
		}
	}

	/**
	 * The EAD and O2 exposure rows show either when no computer was used and the gas is EANx, or
	 * when alwaysShowEANxFields is on. For example, gas "Nitrox 32" with computer "none" shows
	 * them, and gas "Air" hides them.
	 */
	public void gasifyFields(String gas, String computer) {
		int visibility = ( (usedComputer(computer) || usedEANx(gas) == false ) && SCUBALogGlobals.alwaysShowEANxFields == false)  ? View.GONE : View.VISIBLE;
		theActivity.findViewById(R.id.ead_row).setVisibility(visibility);
		theActivity.findViewById(R.id.exposure_O2_row).setVisibility(visibility);
	}
	
	/**
	 * A null value or "none" in any letter case means no computer. Any other non-null text counts
	 * as a computer.
	 */
	public static boolean usedComputer(String computer){
		return computer != null && computer.equalsIgnoreCase("NONE") == false;
	}
	
	/**
	 * This is a case-insensitive prefix test. "eanx36" and "Nitrox 32" match, while "Air" and
	 * "EAN32" do not.
	 */
	public static boolean usedEANx(String gas) {
		return gas != null && (gas.toUpperCase().startsWith("EANX") || gas.toUpperCase().startsWith("NITROX"));
	}
	/**
	 * Recomputes the SAC rate from what is currently in the views, for use after the user changes
	 * an input.
	 */
	public void sacsifyFields() {
		sacsifyFields(utility.parseTime(R.id.actual_bottom_time), utility.getTextField(R.id.max_depth),utility.getTextField(R.id.start_pressure),utility.getTextField(R.id.end_pressure),
				utility.getRadioButton(R.id.measure_in_group, new int[] {R.id.measure_in_imperial,R.id.measure_in_metric}));
	}
	
	
	/**
	 * The row appears when the rate is positive or alwaysShowSACRate is set. If the rate is 0 the
	 * row stays visible but its text is cleared.
	 */
	public void sacsifyFields(int actualBottomTime, String maxDepth, String start_pressure,String end_pressure, int measureIn) {
		double SACRate = getSACRate(actualBottomTime,utility.parsePossibleDouble(maxDepth),getGasUsed(start_pressure,end_pressure),measureIn);
		if(SACRate > 0.0 || SCUBALogGlobals.alwaysShowSACRate) {
			theActivity.findViewById(R.id.sac_rate_row).setVisibility(View.VISIBLE);
			if(SACRate > 0.0)
				utility.setDoubleField(R.id.sac_rate,SACRate);
			else
				utility.setTextField(R.id.sac_rate, "");
		} else {
			theActivity.findViewById(R.id.sac_rate_row).setVisibility(View.GONE);
		}
		
	}

	/**
	 * Returns 0 when any input is not positive or when measureIn is neither imperial nor metric.
	 * Each 33 ft or 10 m adds one atmosphere. Imperial example: 2000 psi over 40 min at 66 ft
	 * gives 50 / 3 ≈ 16.7 psi/min. Metric example: 150 bar over 50 min at 20 m gives 3 / 3 = 1.0
	 * bar/min.
	 */
	public double getSACRate(int actualBottomTime, double maxDepth, double gasUsed, int measureIn) {
		double SACRate = 0.0;
		if(actualBottomTime > 0 && maxDepth > 0.0 && gasUsed > 0.0) {
			// gas used per minute, normalised to surface pressure
			if (measureIn == SCUBALogGlobals.MEASURE_IMPERIAL) {
				SACRate = (gasUsed / actualBottomTime) / ((maxDepth/33.0) + 1);
			} else if (measureIn == SCUBALogGlobals.MEASURE_METRIC) {
				SACRate = (gasUsed / actualBottomTime) / ((maxDepth/10.0) + 1);
			}
		}
		return SACRate;
	}
	
	/**
	 * Returns 0 unless both pressures are positive and the start is higher than the end. For
	 * example, 3000 and 700 give 2300, while 700 and 3000 give 0.
	 */
	public double getGasUsed(String startP,String endP) {
		double start = utility.parsePossibleDouble(startP);
		double end = utility.parsePossibleDouble(endP);
		double gasUsed = 0.0;
		if(start > 0.0 && end > 0.0 && start > end)
			gasUsed = start - end;
		return gasUsed;
		
	}
	
	
	
	/**
	 * Always makes the button visible. With a signature, the button is clickable and shows the
	 * bitmap. Without one, only the display activity marks it "Unsigned" and unclickable; in
	 * editing it keeps its layout state.
	 */
	private void setSignatureButton(int forActivity,int button, Bitmap signature) {
		Button signatureButton = (Button)theActivity.findViewById(button);
		signatureButton.setVisibility(View.VISIBLE);
		if(signature != null) {
			signatureButton.setClickable(true);
			signatureButton.setText("");
			signatureButton.setBackgroundDrawable(new BitmapDrawable(theActivity.getResources(),signature));
		} else if (forActivity == SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY){
			signatureButton.setClickable(false);
			signatureButton.setText("Unsigned");
			signatureButton.setBackgroundResource(0);
		}
	}

	public void setMeasures(SCUBALogDiveParcel diveParcel) {
		// MEASURE_UNKNOWN means the units were never set. A successful guess writes the parcel
		// straight back to the database: dbDiveNumber takes the parcel's dive number, so a
		// positive number takes the update path in saveDiveToDB.
		if(diveParcel.measureIn == SCUBALogGlobals.MEASURE_UNKNOWN && guessMeasure(diveParcel) ) {
			dbDiveNumber = diveParcel.diveNumber;
			saveDiveToDB(diveParcel);
		}
		// Runs whether or not the guess succeeded. A failed guess leaves MEASURE_UNKNOWN as the
		// value passed on.
		setMeasures(diveParcel.measureIn);		
	}
	
	/**
	 * Checks evidence in a fixed order: imperial unit text, then metric unit text, then
	 * imperial-sized numbers, then metric-sized numbers. The first match wins, so imperial beats
	 * metric when both appear. For example, a bare depth of 60 falls in 45-300 and is guessed
	 * imperial, and a bare depth of 8 falls in 3-10 and is guessed metric. A depth of 20 matches
	 * neither range.
	 */
	private boolean guessMeasure(SCUBALogDiveParcel diveParcel) {
		String evidence = "";
		int guessedMeasure = SCUBALogGlobals.MEASURE_UNKNOWN;
		boolean guessed;
		if( SCUBALogUtilities.stringContains(diveParcel.maxDepth, "ft")
				|| SCUBALogUtilities.stringContains(diveParcel.temperature, "F")
				|| SCUBALogUtilities.stringContains(diveParcel.startPressure, "psi")
				|| SCUBALogUtilities.stringContains(diveParcel.endPressure, "psi")
				|| SCUBALogUtilities.stringContains(diveParcel.weight, "lb")) {
			guessedMeasure = SCUBALogGlobals.MEASURE_IMPERIAL;
			evidence = " values with imperial units";
		} else if(SCUBALogUtilities.stringContains(diveParcel.maxDepth, "m")
				|| SCUBALogUtilities.stringContains(diveParcel.temperature, "C")
				|| SCUBALogUtilities.stringContains(diveParcel.startPressure, "bar")
				|| SCUBALogUtilities.stringContains(diveParcel.endPressure, "bar")
				|| SCUBALogUtilities.stringContains(diveParcel.weight, "kg")){
			guessedMeasure = SCUBALogGlobals.MEASURE_METRIC;
			evidence = " values with metric units";
		} else {
			if (		   SCUBALogUtilities.doubleInRange(diveParcel.maxDepth, 45.0, 300.0) 
					|| SCUBALogUtilities.doubleInRange(diveParcel.temperature, 32.0, 90.0)
					|| SCUBALogUtilities.doubleInRange(diveParcel.startPressure, 500.0, 4000.0)
					|| SCUBALogUtilities.doubleInRange(diveParcel.endPressure, 500.0, 4000.0)
					|| SCUBALogUtilities.doubleInRange(diveParcel.weight, 20.0, 100.0)	){
				guessedMeasure = SCUBALogGlobals.MEASURE_IMPERIAL;
				evidence = " imperial sized values";
			} else if (   SCUBALogUtilities.doubleInRange(diveParcel.maxDepth, 3.0, 10.0) 
					   || SCUBALogUtilities.doubleInRange(diveParcel.temperature, 0.0, 31.0)
					   || SCUBALogUtilities.doubleInRange(diveParcel.startPressure, 100.0, 300.0)
					   || SCUBALogUtilities.doubleInRange(diveParcel.endPressure, 50.0, 300.0)
				){
					guessedMeasure = SCUBALogGlobals.MEASURE_METRIC;
					evidence = " metric sized values";
			}			
		}
		// On success, unit text is stripped from the five measured strings, so they are saved as
		// bare numbers with measureIn carrying the units.
		if(guessedMeasure != SCUBALogGlobals.MEASURE_UNKNOWN) {
			diveParcel.measureIn = guessedMeasure;
			diveParcel.maxDepth = SCUBALogUtilities.removeUnits(diveParcel.maxDepth);
			diveParcel.temperature = SCUBALogUtilities.removeUnits(diveParcel.temperature);
			diveParcel.startPressure = SCUBALogUtilities.removeUnits(diveParcel.startPressure);
			diveParcel.endPressure = SCUBALogUtilities.removeUnits(diveParcel.endPressure);
			diveParcel.weight = SCUBALogUtilities.removeUnits(diveParcel.weight);
			utility.makeToast("Guessing this dive's units are " + ((guessedMeasure == SCUBALogGlobals.MEASURE_IMPERIAL) ? "imperial" : "metric") + " based on the dive having some " + evidence + ".",Toast.LENGTH_LONG);
			guessed = true;
		} else {
			utility.makeToast("Can't guess this dive's units." + "Please edit the dive to set the units to imperial or metric.",Toast.LENGTH_LONG);
			guessed = false;
		}
		return guessed;
	}
	

	/**
	 * Each label receives the imperial or metric unit string through setOneMeasure, using the same
	 * measureIn value for all of them.
	 */
	public void setMeasures(int measureIn) {
		utility.setOneMeasure(measureIn,R.id.max_depth_label,"ft","m");
		utility.setOneMeasure(measureIn,R.id.temperature_label,"°F","°C");
		utility.setOneMeasure(measureIn,R.id.start_pressure_label,"psi","bar");
		utility.setOneMeasure(measureIn,R.id.end_pressure_label,"psi","bar");
		utility.setOneMeasure(measureIn,R.id.weight_label,"lb","kg");
		utility.setOneMeasure(measureIn,R.id.sac_rate_label,"psi/min","bar/min");
	}
	

	/**
	 * Builds a parcel from the current views. The arguments must stay in the order the parcel's
	 * constructor expects.
	 */
	public SCUBALogDiveParcel makeDiveParcel(){
		double [] latLong = utility.getLatLongFields(R.id.latitude,R.id.longitude);	
		if(latLong == null) {
			latLong = new double[2];
			// When no position is entered, 91 and 181 are used. These lie just outside the valid
			// latitude (±90) and longitude (±180) ranges.
			latLong[0] = 91.0;
			latLong[1] = 181.0;
		}
		// The date in milliseconds becomes minutes, and parseTime's time in is added to it. This
		// gives the dive start in the same minute unit that makeIntoNewDive compares with the date
		// column.
		return new SCUBALogDiveParcel (
				getPrefixedDiveNumber(R.id.dive_number),
				(utility.parseDate(R.id.date).getTime()/60000L) + utility.parseTime(R.id.time_in),
				utility.getTextField(R.id.site),
				latLong[0],
				latLong[1],
				utility.getTextField(R.id.dive_shop),
				utility.getTextField(R.id.boat_shore),
				utility.parseTime(R.id.last_time_out),
				utility.getPressureGroup(R.id.last_pressure_group),
				utility.parseTime(R.id.surface_interval),
				utility.parseTime(R.id.time_in),
				utility.getPressureGroup(R.id.start_pressure_group),
				utility.getTextField(R.id.max_depth),
				utility.parseDoubleField(R.id.ppO2),
				utility.getTextField(R.id.ead),
				utility.parseTime(R.id.safety_stop),
				utility.parseTime(R.id.time_out),
				utility.parseTime(R.id.actual_bottom_time),
				utility.parseTime(R.id.residual_nitrogen_time),
				utility.parseTime(R.id.total_bottom_time),
				utility.getPressureGroup(R.id.end_pressure_group),
				utility.parseTime(R.id.cumulative_dive_time),
				utility.parseIntField(R.id.exposure_O2),
				utility.parseIntField(R.id.cumulative_exposure_O2),
				utility.getTextField(R.id.visibility),
				utility.getTextField(R.id.temperature),
				utility.getTextField(R.id.weather),
				utility.getTextField(R.id.water_condition),
				utility.getTextField(R.id.computer),
				utility.getTextField(R.id.tank),
				utility.getTextField(R.id.gas),
				utility.getTextField(R.id.start_pressure),
				utility.getTextField(R.id.end_pressure),
				utility.getTextField(R.id.thermal),
				utility.getTextField(R.id.weight),
				utility.getTextField(R.id.notes),
				utility.getGalleryURIs(R.id.photos),
				utility.getTextField(R.id.buddy),
				getSavedSignature(R.id.buddy_signature),
				utility.getTextField(R.id.owsi_dm),
				getSavedSignature(R.id.owsi_dm_signature),
				utility.getTextField(R.id.owsi_dm_number),
				utility.getRadioButton(R.id.measure_in_group, new int[] {R.id.measure_in_imperial,R.id.measure_in_metric})
					 );		
	}
	
	/**
	 * Stores the cumulative time shown in the view plus the extra. For example, a field that
	 * parses to 600 with an extra of 45 stores 645.
	 */
	public void saveCumulativeDiveTime(int cumulativeDiveTimeExtra){
		savedCumulativeDiveTime = utility.parseTime(R.id.cumulative_dive_time)+cumulativeDiveTimeExtra;
	}
	
	/**
	 * Returns the saved cumulative time only for that one id. Every other id is parsed from its
	 * view.
	 */
	public int getTimeField(int id) {
		return (id == R.id.cumulative_dive_time) ? savedCumulativeDiveTime : utility.parseTime(id);
	}
	
	/**
	 * Adds when dbDiveNumber is 0, updates that row when it is positive, and returns false for a
	 * negative value without changing anything. Each successful save counts toward the global
	 * saved-dives total and may show the limit toast.
	 */
	public boolean saveDiveToDB(SCUBALogDiveParcel diveParcel) {
		SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
		diveDB.open();
		boolean result;
		if(dbDiveNumber == 0)
			if(diveDB.addDive(diveParcel) == false) {
				utility.makeToast("ERROR: Could not add dive to database.",Toast.LENGTH_LONG);
				result = false;
			} else {
				// After an add, dbDiveNumber takes the parcel's dive number, so a later save on
				// the same form updates that row instead of adding a second one.
				dbDiveNumber = diveParcel.diveNumber;
				result = true;
			}
		else if(dbDiveNumber > 0)
			if(diveDB.updateDive(dbDiveNumber, diveParcel) == false) {
				utility.makeToast("ERROR: Could not update dive to database.",Toast.LENGTH_LONG);
				result = false;
			}
			else
				result = true;
		else
			result = false;

		diveDB.close();
		if(result) {
			SCUBALogGlobals.numberOfDivesSaved++;
			if(utility.reachedDivesSavedLimit())
				utility.limitToast("SCUBALog LIMIT: Seems like you are finding SCUBA Log useful!",false);
		}
		return result;
	}
	
	public int getDBDiveNumber() { return dbDiveNumber; }
	public void setDBDiveNumber(int newDBDiveNumer) { dbDiveNumber = newDBDiveNumer; }
	
	/**
	 * A positive number is shown as the prefix string, a space, then the number. Zero or a
	 * negative number is shown as "-".
	 */
	public void setPrefixedDiveNumber(int textView, int diveNumber) {
		if(diveNumber > 0)
			utility.setTextField(textView, String.format("%s %d", theActivity.getString(R.string.dive_number_prefix), diveNumber));
		else
			utility.setTextField(textView, "-");
	}
	
	/**
	 * Skips the prefix length plus one for the space, then parses the rest. For a four-character
	 * prefix, "XXXX 12" gives 12. Text like "-" or a non-numeric remainder throws, and the catch
	 * leaves -1.
	 */
	public int getPrefixedDiveNumber(int textView) {
		int diveNumber = -1;
		try {
			diveNumber = Integer.parseInt(utility.getTextField(textView).substring(theActivity.getString(R.string.dive_number_prefix).length() + 1));
		} catch (Exception e) { }
		return diveNumber;
	}
	
	/**
	 * Opens the display activity with request code ACTIVITY_DIVE_DISPLAY and passes the dive
	 * number in the extra that the constructor and setInitialValues read.
	 */
	public void displayDive(int diveNumber) {
		Intent nextIntent = new Intent();
		nextIntent.setClassName("cc.lorrero.scubalog","cc.lorrero.scubalog.SCUBALogDiveDisplay");
		nextIntent.putExtra("cc.lorrero.scubalog.db_dive_number", diveNumber);
		theActivity.startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY);
	}
	
	/**
	 * Deletes only after the user answers Yes in a dialog that cannot be dismissed with Back.
	 * After deleting, only a dive list or stats host refreshes its data; any other host is left as
	 * is.
	 */
	public void deleteDive(final int diveNumber) {
		AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
		builder.setMessage("Are you sure you want to delete the dive?")
	       .setCancelable(false)
	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	           	dialog.dismiss();
	           	SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
	    		diveDB.open();
	    		diveDB.deleteDive(diveNumber);
	    		diveDB.close();
	    		if(theActivity instanceof SCUBALogDiveList)
	    			((SCUBALogDiveList)theActivity).fillData();
	    		else if(theActivity instanceof SCUBALogDiveStats)
	    			((SCUBALogDiveStats)theActivity).displayStats();
	               
	           }
	       })
	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	           }
	       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Opens an adapter, runs renumberAllDives, and closes it.
	 */
	public void renumberTheDives() {
   		SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
   		diveDB.open();
   		diveDB.renumberAllDives();
   		diveDB.close();
	}
	
	/**
	 * Any id other than the two signature buttons is ignored.
	 */
	public void setSavedSignature(int which, Bitmap signature) {
		switch(which){
		case R.id.buddy_signature:
			savedBuddySignature = signature;
			break;
		case R.id.owsi_dm_signature:
			savedOWSIDMSignature = signature;
			break;
		}
	}
	
	/**
	 * Any id other than the two signature buttons returns null.
	 */
	public Bitmap getSavedSignature(int which) {
		Bitmap signature;
		switch(which){
		case R.id.buddy_signature:
			signature = savedBuddySignature;
			break;
		case R.id.owsi_dm_signature:
			signature = savedOWSIDMSignature;
			break;
			default:
				signature = null;
				break;
		}
		return signature;
	}

	/**
	 * createDiveWebPage fills the attachment list, and the list is then sent with the dive number
	 * as its label. A null result shows a toast and sends nothing.
	 */
	public void sendDive(SCUBALogDiveParcel diveData) {
		ArrayList<Uri> emailAttachments = new ArrayList<Uri>();
		if (SCUBALogWebPage.createDiveWebPage(diveData, theActivity, emailAttachments, true) != null) {
			utility.sendWebPages(emailAttachments, String.valueOf(diveData.diveNumber), SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY);
		} else {
			utility.makeToast("Could not create web page", Toast.LENGTH_LONG);
		}
	}
	
	
	/**
	 * Web pages for several dives are built on the AsyncTask's background thread. The numbers are
	 * boxed because the task takes Object varargs.
	 */
	public void sendDives(SCUBALogDBAdapter divesDB, int firstNumber, int lastNumber) {
		MakeDiveWebPages execution = new MakeDiveWebPages();
		execution.execute(divesDB,new Integer(firstNumber),new Integer(lastNumber));
	}
	
	
	/**
	 * Uses the caller's adapter as it is, without opening or closing it, and uploads the fetched
	 * parcel.
	 */
	public void uploadDive(SCUBALogDBAdapter dives, int diveNumber) {
		SCUBALogDiveParcel diveData = dives.fetchDiveParcel(diveNumber);
		uploadDive(diveData);
		
	}
	
	/**
	 * Needs the email and password set in the preferences. Each dive field becomes a text part of
	 * a multipart POST, photos and signatures become JPEG file parts, and execute waits for the
	 * response. A status other than 200 shows one toast, and any exception shows a different one.
	 */
	public void uploadDive(SCUBALogDiveParcel diveData) {
		if(SCUBALogGlobals.diveDetailsEmail != null && SCUBALogGlobals.diveDetailsPassword != null) {
			// Create a new HttpClient and Post Header
			try {
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost("https://www.dive-upload.example/scuba.php");

			    MultipartEntity multiParts = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			    
			    multiParts.addPart("email",new StringBodyWithNull(SCUBALogGlobals.diveDetailsEmail));
			    multiParts.addPart("password",new StringBodyWithNull(SCUBALogGlobals.diveDetailsPassword));
			    multiParts.addPart("dive_number",new StringBodyWithNull(String.valueOf(diveData.diveNumber)));
			    multiParts.addPart("date",new StringBodyWithNull(String.valueOf(diveData.dateAndTimeIn)));
			    multiParts.addPart("site",new StringBodyWithNull(diveData.site));
			    multiParts.addPart("latitude",new StringBodyWithNull(String.valueOf(diveData.latitude)));
			    multiParts.addPart("longitude",new StringBodyWithNull(String.valueOf(diveData.longitude)));
			    multiParts.addPart("dive_shop",new StringBodyWithNull(diveData.diveShop));
			    multiParts.addPart("boat_shore",new StringBodyWithNull(diveData.boatShore));
			    multiParts.addPart("last_time_out",new StringBodyWithNull(String.valueOf(diveData.lastTimeOut)));
			    multiParts.addPart("last_pressure_group",new StringBodyWithNull(String.valueOf(diveData.lastPressureGroup)));
			    multiParts.addPart("surface_interval",new StringBodyWithNull(String.valueOf(diveData.surfaceInterval)));
			    multiParts.addPart("time_in",new StringBodyWithNull(String.valueOf(diveData.timeIn)));
			    multiParts.addPart("start_pressure_group",new StringBodyWithNull(String.valueOf(diveData.startPressureGroup)));
			    multiParts.addPart("max_depth",new StringBodyWithNull(diveData.maxDepth));
			    multiParts.addPart("safety_stop",new StringBodyWithNull(String.valueOf(diveData.safetyStop)));
			    multiParts.addPart("time_out",new StringBodyWithNull(String.valueOf(diveData.timeOut)));
			    multiParts.addPart("actual_bottom_time",new StringBodyWithNull(String.valueOf(diveData.actualBottomTime)));
			    multiParts.addPart("residual_nitrogen_time",new StringBodyWithNull(String.valueOf(diveData.residualNitrogenTime)));
			    multiParts.addPart("total_bottom_time",new StringBodyWithNull(String.valueOf(diveData.totalBottomTime)));
			    multiParts.addPart("end_pressure_group",new StringBodyWithNull(String.valueOf(diveData.endPressureGroup)));
			    multiParts.addPart("cumulative_dive_time",new StringBodyWithNull(String.valueOf(diveData.cumulativeDiveTime)));
			    multiParts.addPart("visibility",new StringBodyWithNull(diveData.visibility));
			    multiParts.addPart("temperature",new StringBodyWithNull(diveData.temperature));
			    multiParts.addPart("weather",new StringBodyWithNull(diveData.weather));
			    multiParts.addPart("water_condition",new StringBodyWithNull(diveData.water));
			    multiParts.addPart("computer",new StringBodyWithNull(diveData.computer));
			    multiParts.addPart("tank",new StringBodyWithNull(diveData.tank));
			    multiParts.addPart("gas",new StringBodyWithNull(diveData.gas));
			    multiParts.addPart("start_pressure",new StringBodyWithNull(diveData.startPressure));
			    multiParts.addPart("end_pressure",new StringBodyWithNull(diveData.endPressure));
			    multiParts.addPart("thermal",new StringBodyWithNull(diveData.thermal));
			    multiParts.addPart("weight",new StringBodyWithNull(diveData.weight));
			    multiParts.addPart("notes",new StringBodyWithNull(diveData.notes));
				// Counts only the photos whose image file was made. number_of_photos can therefore
				// be lower than the vector's size, and the part names keep the original index, so
				// indexes can have gaps.
				int validPicturesCount = 0;
				for(int i = 0; i < diveData.photos.size(); i++) {
					String path = SCUBALogUtilities.makeImageData(diveData.photos.elementAt(i), theActivity, diveData.diveNumber, i, false,null);
			    	if(path != null){
			    		multiParts.addPart(String.format("Photo_%d_%d", diveData.diveNumber, i),new FileBody (new File(path),"image/jpeg"));
			    		validPicturesCount++;
			    	}
			    }
			    multiParts.addPart("number_of_photos",new StringBodyWithNull(String.valueOf(validPicturesCount)));
			    multiParts.addPart("buddy",new StringBodyWithNull(diveData.buddy));
			    // The signature file name starts with the dive number padded to three digits, so
			    // dive 7 gives "007_" followed by the name. Without a file, a text part holding
			    // null is sent under the same field name.
			    String path = SCUBALogUtilities.makeImageData(diveData.buddySignature, String.format("%03d_%s", diveData.diveNumber, theActivity.getString(R.string.buddy_signature_file_name)), false, null);
			    if(path != null)
		    		multiParts.addPart("buddy_signature",new FileBody(new File(path),"image/jpeg"));
			    else
			    	multiParts.addPart("buddy_signature",new StringBodyWithNull(null));
			    multiParts.addPart("owsi_dm",new StringBodyWithNull(diveData.owsiDM));
			    path = SCUBALogUtilities.makeImageData(diveData.owsiDMSignature, String.format("%03d_%s", diveData.diveNumber, theActivity.getString(R.string.owsi_dm_signature_file_name)), false, null);
			    if(path != null){
			    	multiParts.addPart("owsi_dm_signature",new FileBody (new File(path),"image/jpeg"));
			    } else {
			    	multiParts.addPart("owsi_dm_signature",new StringBodyWithNull(null));
			    }
			    multiParts.addPart("owsi_dm_number",new StringBodyWithNull(diveData.owsiDMProNumber));
			    
			    httppost.setEntity(multiParts);
			    HttpResponse response = httpclient.execute(httppost);
			    httpclient.getConnectionManager().shutdown();
			    if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			    	utility.makeToast("Could not upload dive details",Toast.LENGTH_LONG);
			} catch (Exception e) {
				utility.makeToast("Could not make dive details",Toast.LENGTH_LONG);
			}
		} else {
			utility.makeToast("You must specify an email address and password in the preferences before uploading",Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Date, time in and site are always added. Bottom time and max depth are added only when their
	 * text is not null.
	 */
	public String makeDiveDescription() {
		String diveDes = "SCUBA Log Dive: ";
		diveDes += utility.getTextField(R.id.date);
		diveDes += ", ";
		diveDes += utility.getTextField(R.id.time_in);
		diveDes += " at ";
		diveDes += utility.getTextField(R.id.site);
		diveDes += ".";
		String text = utility.getTextField(R.id.actual_bottom_time);
		if(text != null) {
			diveDes += " Bottom time: ";
			diveDes += text;
			diveDes += ".";
		}
		text = utility.getTextField(R.id.max_depth);
		if(text != null) {
			diveDes += " Max depth: ";
			diveDes += text;
			diveDes += ".";
		}
		return diveDes;
	}
	
	//--------------------------------------------------------------------------------------------------------
	private class MakeDiveWebPages extends AsyncTask<Object,Void,String> {
		
		/**
		 * Shown in onPreExecute and cancelled in onPostExecute, so it covers the whole background
		 * run.
		 */
		private ProgressDialog dialog;
		/**
		 * Filled on the background thread by createDiveWebPage and createIndexPage. onPostExecute
		 * reads it after doInBackground has finished.
		 */
		private ArrayList<Uri> emailAttachments;
		
		/**
		 * Built on the calling thread, because the progress dialog needs theActivity.
		 */
		public MakeDiveWebPages() {
			this.dialog = new ProgressDialog(theActivity);
			emailAttachments = new ArrayList<Uri>();
		}
		
		protected void onPreExecute() {
			this.dialog.setMessage("Creating web pages for email ...");
			this.dialog.show();
		}
		
		/**
		 * params must be the adapter, the first dive number and the last dive number, with the
		 * last two as Integer. The loop includes both ends. A dive whose page fails gets a toast
		 * and is left out of the index. The block label is "5" for 5 to 5 and "3 - 7" for 3 to 7.
		 */
		protected String doInBackground(Object...params) {
			SCUBALogDBAdapter dives = (SCUBALogDBAdapter)params[0];
	    	int firstNumber = ((Integer)params[1]).intValue();
			int lastNumber = ((Integer)params[2]).intValue();
			Vector<String[]> webLinkDataList = new Vector<String[]>();
	    	for(int i = firstNumber; i <= lastNumber; i++) {
	    		SCUBALogDiveParcel diveParcel = dives.fetchDiveParcel(i);
	    		String[] webLinkData = SCUBALogWebPage.createDiveWebPage(diveParcel, theActivity, emailAttachments, true);
	    		if(webLinkData == null)
	    			utility.makeToast("Could not create web page for dive " + String.valueOf(i),Toast.LENGTH_LONG);
	    		else
	    			webLinkDataList.add(webLinkData); 
	    	}
	    	String diveBlock;
	    	if(firstNumber == lastNumber)
	    		diveBlock = String.format("%d", firstNumber);
	    	else
	    		diveBlock = String.format("%d - %d", firstNumber, lastNumber);
	    	SCUBALogWebPage.createIndexPage(webLinkDataList, emailAttachments, diveBlock);
	    	return diveBlock;
		}
		
		/**
		 * Runs after the pages are built and sends the collected attachments, labelled with the
		 * dive number prefix followed by the block label.
		 */
		@Override
	    protected void onPostExecute(String diveBlock) {
	        this.dialog.cancel();
	    	utility.sendWebPages(emailAttachments, theActivity.getString(R.string.dive_number_prefix) + " " + diveBlock, SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY);
	    }
	}
	
}
