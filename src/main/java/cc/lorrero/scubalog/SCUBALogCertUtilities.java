package cc.lorrero.scubalog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Vector;

/**
 * Provides common functions for certification viewing, editing, and saving.
 * Most just move information between the ContentValues() for certifications,
 * the on-screen views, and the SQLite database.
 *
 */
public class SCUBALogCertUtilities {
	private Activity theActivity;
	private SCUBALogUtilities utility;
	private int dbCertificationNumber;
	
	public SCUBALogCertUtilities(Activity activity, SCUBALogUtilities util, Intent intent){
		theActivity = activity;
		utility = util;
		// With a null intent the number stays at its default of 0, which saveCertificationToDB
		// treats as a new certification. An intent without the extra gives -1.
		if(intent != null)
			dbCertificationNumber = intent.getIntExtra("cc.lorrero.scubalog.db_certification_number", -1);
	}
	
	/**
	 * Version of setInitialValues for SCUBALogCertEdit
	 * @param intent
	 * @return true if successful (false means caller should finish())
	 */
	public boolean setInitialValues(int forActivity, Intent intent, boolean forEditing){
		if(forEditing)
			utility.setDateHint(R.id.certification_date);
		// The value read in the constructor serves as the fallback when the extra is absent.
		dbCertificationNumber = intent.getIntExtra("cc.lorrero.scubalog.db_certification_number",
				dbCertificationNumber);
		// A positive number loads an existing certification. Zero or negative builds a new one.
		return dbCertificationNumber > 0 ? setInitialValuesForCertificationNumber(forActivity, dbCertificationNumber)
				: setInitialValuesForNewCertification(forActivity, intent);
    	
	}
	
	/**
	 * Set initial values for a particular certification already in the database.
	 * 
	 * @param certificationNum
	 * @return true if the certification was found and shown
	 */
	public boolean setInitialValuesForCertificationNumber(int forActivity, int certificationNum) {
		ContentValues certificationValues;
		boolean retVal = false;
		// Non-positive numbers are never looked up and return false.
		if (certificationNum > 0){
			SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
			diveDB.open();
			certificationValues = diveDB.fetchCertification(certificationNum);
			diveDB.close();
			if(certificationValues != null)
				retVal = setInitialValuesFromCertificationValues(forActivity, certificationValues);
		}
		return retVal;
	}
	
	/**
	 * Creates content values for a new certification, optionally copying
	 * dive shop and instructor information from an existing certification.
	 * 
	 * @param intent
	 * @return true if successful
	 */
	public boolean setInitialValuesForNewCertification(int forActivity, Intent intent) {
		ContentValues certificationValues;

		int copyCertificationNumber = intent.getIntExtra("cc.lorrero.scubalog.copy_certification_number", -1);
		SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
		diveDB.open();
		Cursor certifications = diveDB.fetchAllCertifications();
		// The new number is the row count plus one. For example, 3 stored certifications give
		// number 4.
		int newCertNum = certifications.getCount() + 1;
		// When copying, only dive shop, instructor and instructor number survive; the puts below
		// overwrite every other field.
		if(copyCertificationNumber >= 1)
			certificationValues = diveDB.fetchCertification(copyCertificationNumber);
		else
			certificationValues = new ContentValues();
		// The cursor is closed before the database it came from.
		certifications.close();
		diveDB.close();

		certificationValues.put("certification_number", newCertNum);
		// Dates are stored as whole minutes since the epoch. For example, 120000 ms becomes 2.
		certificationValues.put("certification_date", System.currentTimeMillis()/60000);
		certificationValues.put("certification", (String)null);
		certificationValues.put("certification_agency_number", (String)null);
		certificationValues.put("certification_card_image", (byte[])null);
		if(copyCertificationNumber < 1){
			certificationValues.put("certification_dive_shop", (String)null);
			certificationValues.put("certification_instructor", (String)null);
			certificationValues.put("certification_instructor_number", (String)null);
		}
		certificationValues.put("certification_notes", (String)null);
		certificationValues.put("certification_photos", (String)null);

		return setInitialValuesFromCertificationValues(forActivity, certificationValues);
	}
	
	/**
	 * Given just-set content values (from the database, for example), set all elements
	 * in the certification display.
	 * 
	 * @param certificationValues
	 * @return true if successful, false otherwise
	 */
	public boolean setInitialValuesFromCertificationValues(int forActivity, ContentValues certificationValues) {
		if(certificationValues == null)
			return false;

		// The display form is "prefix N" with one space. getCertificationNumber depends on exactly
		// this layout to read the number back.
		utility.setTextField(R.id.certification_number, String.format("%s %d", theActivity.getString(R.string.certification_number_prefix), certificationValues.getAsInteger("certification_number").intValue()));
		utility.setDateField(R.id.certification_date, certificationValues.getAsLong("certification_date").longValue());
		utility.setTextField(R.id.certification, certificationValues.getAsString("certification"));
		utility.setTextField(R.id.certification_agency_number, certificationValues.getAsString("certification_agency_number"));
		((ImageView)theActivity.findViewById(R.id.certification_card_image)).setImageBitmap(SCUBALogUtilities.byteArrayToBitmap(certificationValues.getAsByteArray("certification_card_image")));
	    utility.setTextField(R.id.certification_dive_shop, certificationValues.getAsString("certification_dive_shop"));
	    utility.setTextField(R.id.certification_instructor, certificationValues.getAsString("certification_instructor"));
	    utility.setTextField(R.id.certification_instructor_number, certificationValues.getAsString("certification_instructor_number"));
	    utility.setTextField(R.id.certification_notes, certificationValues.getAsString("certification_notes"));
	    
	    // The gallery is cleared first so that reloading values does not duplicate photos.
	    utility.clearImagesFromGallery(R.id.certification_photos);
	    String photostring = certificationValues.getAsString("certification_photos");
	    if(photostring != null){
	    	// "&" separates URIs and must match the join in makeCertificationValues. A null column
	    	// means no photos.
	    	String[] photoURIs = photostring.split("&");
	    	for(int i=0; i<photoURIs.length; i++) {
	    		utility.addImageToGallery(Uri.parse(photoURIs[i]), R.id.certification_photos, false);
	    	}
	    }
	    return true;
	}
	
	/**
	 * Save the certification information to the database. Only changes if a new
	 * certification is received.
	 * 
	 * @return the truth of the statement: "we saved things to the database"
	 */
	public boolean saveCertificationToDB(ContentValues certificationValues){
		boolean retVal = false;
	  	  SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
	  	  diveDB.open();
	  	  // Saving renumbers the certifications by date, so the saved one is found again by its row
	  	  // id (a new one has the highest) and its new number is read back. After an add, that
	  	  // number becomes dbCertificationNumber, so a later save updates instead of adding again.
	  	  ContentValues saved = dbCertificationNumber > 0 ? diveDB.fetchCertification(dbCertificationNumber) : null;
	  	  // A value of 0 adds a row, a positive value updates that row, and a negative value saves
	  	  // nothing and returns false.
	  	  if(dbCertificationNumber == 0){
		  	  // add the new certification
	  		  if(!diveDB.addCertification(certificationValues)) {
              	  // failure: we give up
	  			  utility.makeToast("ERROR: Could not add certification to database.", Toast.LENGTH_LONG);
			  } else {
				  retVal = true;
			  }
	  	  } else if(dbCertificationNumber > 0){
		  	  // update a particular certification
	  		  if(!diveDB.updateCertification(dbCertificationNumber, certificationValues)) {
						utility.makeToast("ERROR: Could not update certification to database.", Toast.LENGTH_LONG);
				} else {
					retVal = true;
				}
	  	  }
	  	  if (retVal) {
	  		  Cursor certifications = diveDB.fetchAllCertifications();
	  		  long savedRowId = -1;
	  		  while (certifications.moveToNext()) {
	  			  long rowId = certifications.getLong(certifications.getColumnIndex("_id"));
	  			  if (saved != null ? rowId == saved.getAsLong("_id") : rowId > savedRowId) {
	  				  savedRowId = rowId;
	  				  dbCertificationNumber = certifications.getInt(certifications.getColumnIndex("certification_number"));
	  			  }
	  		  }
	  		  certifications.close();
	  		  certificationValues.put("certification_number", dbCertificationNumber);
	  	  }
	  	  diveDB.close();
	  	  return retVal;
	}
	  
	/**
	 * @return the certification number of the certification in the database.
	 *         0 indicates a new certification
	 */
	public int getDBCertificationNumber(){
		return dbCertificationNumber;
	}

	/**
	 * @param _dbCertificationNumber the database certification number, e.g.
	 *        0 for a new certification or some positive number for an existing one
	 */
	public void setDBCertificationNumber(int _dbCertificationNumber){
		dbCertificationNumber = _dbCertificationNumber;
	}
	
	/**
	 * Assemble the certification information into a ContentValues section
	 * 
	 * @return the certification values from the on-screen fields
	 */
	public ContentValues makeCertificationValues() {
		ContentValues certificationValues = new ContentValues();
		int certNumber = getCertificationNumber();
		certificationValues.put("certification_number", certNumber);
		// Requires a parseable date field; the caller checks this before building values. The
		// division converts milliseconds to minutes.
		certificationValues.put("certification_date", utility.parseDate(R.id.certification_date).getTime()/60000);
		certificationValues.put("certification", utility.getTextField(R.id.certification));
		certificationValues.put("certification_agency_number", utility.getTextField(R.id.certification_agency_number));
	      
		ImageView iv = (ImageView) theActivity.findViewById(R.id.certification_card_image);
    	// The card image view is cast to BitmapDrawable. A null drawable stores a null image.
    	BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
    	if(bd != null)
    		certificationValues.put("certification_card_image", SCUBALogUtilities.bitmapToByteArray(bd.getBitmap()));
    	else
	      	certificationValues.put("certification_card_image", (byte[])null);
	     
		certificationValues.put("certification_dive_shop", utility.getTextField(R.id.certification_dive_shop));
		certificationValues.put("certification_instructor", utility.getTextField(R.id.certification_instructor));
		certificationValues.put("certification_instructor_number", utility.getTextField(R.id.certification_instructor_number));
		certificationValues.put("certification_notes", utility.getTextField(R.id.certification_notes));
		
		Vector<Uri> photoURIs = utility.getGalleryURIs(R.id.certification_photos);
		String photoURIsString;
		// An empty gallery is stored as null, which matches the null check on load.
		if(photoURIs.size() ==0)
			photoURIsString = null;
		else {
			// URIs are joined with "&": a, b, c become "a&b&c".
			photoURIsString = photoURIs.elementAt(0).toString();
			for(int i=1; i<photoURIs.size(); i++){
				photoURIsString += "&" + photoURIs.elementAt(i).toString();
			}
		}
		certificationValues.put("certification_photos", photoURIsString);
	      
	    return certificationValues;
	}
	  
	/**
	 * Get certification number
	 * @return certification number (without prefix), -1 if it cannot be read
	 */
	public int getCertificationNumber(){
		int retVal = -1;
		try{
			// This skips the prefix plus its one space. For example, a 5-character prefix means
			// parsing starts at index 6. Any failure, including missing text, leaves -1.
			retVal = Integer.parseInt(utility.getTextField(R.id.certification_number).substring(theActivity.getString(R.string.certification_number_prefix).length()+1));
		} catch (Exception e) {
			;
		}
		return retVal;
	}

}
