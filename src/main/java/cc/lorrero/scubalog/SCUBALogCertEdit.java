/*
 * Lets the user edit one certification. onCreate passes the launching intent to
 * SCUBALogCertUtilities, which fills the screen from the database row named by the intent, or from
 * blank or copied values for a new certification. Long-clicks open a date picker or a contact
 * chooser, and buttons start the photo pickers, the camera or the drawing activity.
 * onActivityResult puts their results into text fields, the card image or the photo gallery. The
 * gallery's large-view dialog is built once and shared through photoDialog and
 * selectedPhotoPosition. Saving rebuilds ContentValues from the screen, writes them, and returns
 * the certification's resulting number to the caller.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Edit activity for a single certification in the database.
 */
public class SCUBALogCertEdit extends Activity implements View.OnFocusChangeListener, View.OnLongClickListener {
	/* handles the long-click menus and click handling */
	private SCUBALogUtilities utility;
	/**
	 * Moves values between the screen and the database, and keeps the certification number that
	 * decides whether a save adds or updates.
	 */
	private SCUBALogCertUtilities certificationUtility;
	/**
	 * Null until the first gallery tap builds it, then reused for every later tap.
	 */
	private AlertDialog photoDialog;
	
	/**
	 * View to focus in onResume. Each picker or camera button sets it so that focus lands near the
	 * area being filled after the other activity returns; 0 falls back to the certification field.
	 */
	private int idOfViewToFocus;
	/** Id of the dialog-starter (only needed for date now) */
	private int idOfDialogStarter;
    /** The currently selected photo in the photo large-view dialog */
	private int selectedPhotoPosition;
	
	/* Dialog identifiers */
    private static final int DATE_DIALOG_ID = 0;
    private static final int PHOTO_DIALOG_ID = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
    	// The theme must be set before setContentView so the inflated views use it.
    	this.setTheme(SCUBALogGlobals.globalTheme);
   		setContentView(R.layout.certification_edit);
    
    	// The gallery gets its adapter here, before setInitialValues clears it and refills it with
    	// the stored photo URIs.
    	setClickListeners();
    	setFocusChangeListeners();

    	photoDialog = null;
    	utility = new SCUBALogUtilities(this, getIntent());
    	certificationUtility = new SCUBALogCertUtilities(this, utility, getIntent());
    	// A positive certification number in the intent loads that row; otherwise blank values for
    	// a new certification are shown, or values copied from the certification named in the
    	// intent. false means no values could be shown.
    	if(!certificationUtility.setInitialValues(SCUBALogGlobals.ACTIVITY_CERTIFICATION_EDIT, getIntent(), true)){
    		utility.makeToast("ERROR: No certification information provided. Contact the SCUBA Log developer with a bug report.", Toast.LENGTH_LONG);
    		setResult(RESULT_CANCELED);
    		finish();
    	} else {
    		idOfViewToFocus = R.id.certification;
    	}
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
     * Set listeners for long-clicks.
     */
    private void setClickListeners(){
		findViewById(R.id.certification_date).setOnLongClickListener(this);
		findViewById(R.id.certification_dive_shop).setOnLongClickListener(this);
		findViewById(R.id.certification_instructor).setOnLongClickListener(this);

		Gallery gallery = (Gallery)findViewById(R.id.certification_photos);
		gallery.setAdapter(new SCUBALogPhotosAdapter(this));
		gallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				showImageDialog(position);
			}
		});
    }

    /**
     * Set listeners for focus-changes
     */
    private void setFocusChangeListeners(){
    	((EditText) findViewById(R.id.certification_date)).setOnFocusChangeListener(this);
    }
    
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Stays 0 when onCreate finished early or nothing set a target view.
		if(idOfViewToFocus == 0)
			idOfViewToFocus = R.id.certification;
		findViewById(idOfViewToFocus).requestFocus();
	}
  
	 @Override
	 public void onBackPressed() {
			// Leaving by back discards unsaved edits, so the user is asked to confirm first.
			new AlertDialog.Builder(this)
					.setMessage("You have not saved your edits! Do you really want to back out?")
					.setNegativeButton("No, keep editing", null)
					.setPositiveButton("Yes, abandon edits", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
								// Calling the superclass directly skips this override, so the
								// dialog does not reappear and the activity closes.
								SCUBALogCertEdit.super.onBackPressed();
							}
					}).create().show();
		 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.certification_edit_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.HelpItem:
			utility.showHelp(SCUBALogHelp.HELP_DIVER);
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
	        
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only losing focus rewrites the date text; gaining focus does nothing.
		if(!hasFocus)
			switch(v.getId()){
			case R.id.certification_date:
				utility.reformatDate(R.id.certification_date);
				break;
			}
	}
    
	/**
	 * Handle button-press events.
	 */
	public void myClickHandler(View v) {
		switch (v.getId()) {
		// Card image buttons (add, take, delete)
		case R.id.certification_card_add_photo:
			utility.selectPhoto(SCUBALogGlobals.ACTIVITY_SELECT_CCARD_PHOTO, v);
			// After the card photo is picked, focus returns to the dive shop field below the card
			// image.
			idOfViewToFocus = R.id.certification_dive_shop;
			break;
		case R.id.certification_card_take_photo:
			utility.takePhoto(SCUBALogGlobals.ACTIVITY_TAKE_CCARD_PHOTO, v);
			idOfViewToFocus = R.id.certification_dive_shop;
			break;
		case R.id.certification_card_delete_photo:
			((ImageView) findViewById(R.id.certification_card_image)).setImageBitmap(null);
			break;
		// Photo gallery add/take/remove
		case R.id.certification_add_photo:
			utility.selectPhoto(SCUBALogGlobals.ACTIVITY_SELECT_PHOTO, v);
			idOfViewToFocus = R.id.certification_notes;
			break;
		case R.id.certification_take_photo:
			utility.takePhoto(SCUBALogGlobals.ACTIVITY_TAKE_PHOTO, v);
			idOfViewToFocus = R.id.certification_notes;
			break;
		// Drawing added to the photo gallery
		case R.id.certification_do_drawing:
			utility.getDrawingAndSave(SCUBALogGlobals.ACTIVITY_GET_DRAWING, false, v);
			idOfViewToFocus = R.id.certification_notes;
			break;
		// Save (to database) & Cancel (i.e. abort editing)
		case R.id.certification_save:
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// A save needs both a parseable date and a certification text; otherwise only the
			// toast is shown.
			Date tmp_date = utility.parseDate(R.id.certification_date);
			if(tmp_date != null && utility.getTextField(R.id.certification) != null){
				Intent returnIntent = new Intent();
				ContentValues certificationValues = certificationUtility.makeCertificationValues();
				// On success saveCertificationToDB puts the certification's resulting number back
				// into certificationValues, and that number is returned to the caller. On failure
				// it has already shown a toast, and the activity stays open for another try.
				if(certificationUtility.saveCertificationToDB(certificationValues)) {
					returnIntent.putExtra("cc.lorrero.scubalog.db_certification_number", certificationValues.getAsInteger("certification_number").intValue());
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
			else
				utility.makeToast("Cannot save without date and certification level.", Toast.LENGTH_LONG);
			break;
		case R.id.certification_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// Next/previous buttons for longtap gallery
		case R.id.photo_next:
			// Next and previous only move the position; updatePhotoDialog then loads the photo at
			// that position into the dialog.
			selectedPhotoPosition++;
			utility.updatePhotoDialog(photoDialog, selectedPhotoPosition, R.id.certification_photos, null, null);
			break;
		case R.id.photo_previous:
			selectedPhotoPosition--;
			utility.updatePhotoDialog(photoDialog, selectedPhotoPosition, R.id.certification_photos, null, null);
			break;
		case R.id.photo_OK:
			photoDialog.dismiss();
			utility.clearPhotoDialog(photoDialog, selectedPhotoPosition);
			break;
		case R.id.photo_delete:
			// Remove & shuffle as necessary
			int newGallerySize = utility.removeImageFromGallery(selectedPhotoPosition, R.id.certification_photos, true);
			utility.clearPhotoDialog(photoDialog, selectedPhotoPosition);
			if (selectedPhotoPosition >= newGallerySize)
				selectedPhotoPosition--;
			// All photos deleted
			if (selectedPhotoPosition < 0)
				photoDialog.dismiss();
			else
				utility.updatePhotoDialog(photoDialog, selectedPhotoPosition, R.id.certification_photos, null, null);
			break;
		}
	}
	
	/**
	 * OnLongClick listener. All EditTexts that normally have multiple choices from
	 * previously typed values or contact data should respond to long-click.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean retVal = true;
		
		// Recorded so the date listener knows which field to fill; contact results are routed by
		// request code instead.
		idOfDialogStarter = v.getId();
		switch(v.getId()){
		case R.id.certification_date:	
			showDialog(DATE_DIALOG_ID);
			break;
		case R.id.certification_instructor:
			utility.selectContact(SCUBALogGlobals.ACTIVITY_SELECT_INSTRUCTOR_CONTACT);
			break;
		case R.id.certification_dive_shop:
			utility.selectContact(SCUBALogGlobals.ACTIVITY_SELECT_DIVE_SHOP_CONTACT);
			break;
		// Views not listed return false, so their long-click is not consumed.
		default:
			retVal = false;
		}
		return retVal;
	}
	  
	  /** Build dialog to show large version of selected image */
	  private void showImageDialog(int imageNumber) {
		  // Built on the first tap only; later taps reuse the same dialog.
		  if(photoDialog == null)
			  photoDialog = utility.buildPhotoDialog(SCUBALogGlobals.ACTIVITY_CERTIFICATION_EDIT);
			selectedPhotoPosition = imageNumber;
			// showDialog calls onCreateDialog only the first time for an id. Every showing then
			// passes through onPrepareDialog, which loads the photo at selectedPhotoPosition.
			showDialog(PHOTO_DIALOG_ID);
	  }

	  /** Create the various kinds of dialogs required. */
	  @Override
	  protected Dialog onCreateDialog(int id) {
	  	  Dialog dialog = null;
	  	  GregorianCalendar currentDateTime;
	  	  switch(id){
	  	  case DATE_DIALOG_ID:
	  	  	// Starts at today's date; onPrepareDialog replaces it with the field's date when that
	  	  	// date parses.
	  	  	currentDateTime = new GregorianCalendar();
	  	  	currentDateTime.setTime(new Date());
	  		dialog = new DatePickerDialog(this,
	                    dateSetListener,
	                    	currentDateTime.get(Calendar.YEAR),
	                    	currentDateTime.get(Calendar.MONTH),
	                    	currentDateTime.get(Calendar.DAY_OF_MONTH)
	                    );
	  		break;
	  	  case PHOTO_DIALOG_ID:
	  		  // Returns the dialog built in showImageDialog, which must therefore run before
	  		  // showDialog is called for this id.
	  		  dialog = photoDialog;
	  		  break;
	  	  }
	  	  return dialog;
	  }
	  
	  /**
	   * Special listener to handle date selection.
	   */
	  private DatePickerDialog.OnDateSetListener dateSetListener =
	  	  new DatePickerDialog.OnDateSetListener() {

	  	    @Override
	  	    public void onDateSet(DatePicker view, int year, 
	  	                          int monthOfYear, int dayOfMonth) {
	  	      // Zero means the date was already applied or the picker was not opened by a
	  	      // long-click, so further callbacks change nothing.
	  	      if(idOfDialogStarter > 0) {
	  	    	  // monthOfYear is zero-based, like GregorianCalendar's month, so it passes
	  	    	  // straight through: year 2020, month 2 and day 5 give March 5, 2020.
	  	    	  utility.setDateField(idOfDialogStarter, new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
	  	    	  idOfDialogStarter = 0;
	  	      }
	  	    }
	  	  };
	  
	  
	  /**
	   * Updates dialogs before they are shown: the date picker gets the date
	   * from the date field, the photo dialog the selected photo.
	   */
	  @Override
	  protected void onPrepareDialog(int id, Dialog dialog) {
	  	super.onPrepareDialog(id, dialog);
	  	GregorianCalendar currentDateTime;
	  	Date todaysDate;
	  	
	  	switch(id){
	  	  case DATE_DIALOG_ID:
	  		// The managed dialog is reused, so without this it would keep the last picked date
	  		// instead of the field's current one.
	  		todaysDate = utility.parseDate(R.id.certification_date);
	  		if(todaysDate != null){
	  			currentDateTime = new GregorianCalendar();
	  			currentDateTime.setTime(todaysDate);
	  			((DatePickerDialog)dialog).updateDate(
	  				currentDateTime.get(Calendar.YEAR),
	  				currentDateTime.get(Calendar.MONTH),
	  				currentDateTime.get(Calendar.DAY_OF_MONTH)
		                );
	  		}
	  		break;
	  	  case PHOTO_DIALOG_ID:
	  		  // The same reused dialog is moved to the photo that was tapped.
	  		  utility.updatePhotoDialog(dialog, selectedPhotoPosition, R.id.certification_photos, null, null);
	  		  break;
	  	  }
	  	}

	  
	  /**
	   * Handles returns from contact selection, drawing, and photos.
	   * Selected photos come back as a URI in the returnedIntent;
	   * everything else just gets pushed into a field / bitmap.
	   */
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
	      super.onActivityResult(requestCode, resultCode, returnedIntent);

	      switch (requestCode) {
	      case SCUBALogGlobals.ACTIVITY_GET_DRAWING:
	    	  // The drawing comes back as a bitmap extra, is saved to media first, and the
	    	  // resulting URI is added to the gallery.
	    	  if (resultCode == Activity.RESULT_OK)
	    		  utility.addImageToGallery(utility.saveBitmapToMedia(utility.extractBitmapFromIntent(returnedIntent, "cc.lorrero.draw.bitmap_drawing")), R.id.certification_photos, true);
	    	  break;
	      case SCUBALogGlobals.ACTIVITY_SELECT_PHOTO:
	    	  if (resultCode == Activity.RESULT_OK)
	    		  utility.addImageToGallery(returnedIntent.getData(), R.id.certification_photos, true);
	          break;
	      case SCUBALogGlobals.ACTIVITY_TAKE_PHOTO:
	    	  // Only the gallery camera reports a failure. A cancelled card-image capture is
	    	  // silently ignored.
	    	  if (resultCode == Activity.RESULT_OK) 
	    		  utility.saveCameraFileToMediaAndGallery(R.id.certification_photos);
	    	  else
	    		  utility.makeToast("Sorry, your camera did not save the photo", Toast.LENGTH_LONG);
	          break;
	      case SCUBALogGlobals.ACTIVITY_SELECT_CCARD_PHOTO:
	    	  // A picked card image is scaled into the card view, not added to the gallery.
	    	  if (resultCode == Activity.RESULT_OK)
	    		  utility.setScaledBitmapView(returnedIntent.getData(), R.id.certification_card_image);
	    	  break;
	      case SCUBALogGlobals.ACTIVITY_TAKE_CCARD_PHOTO:
	    	  if (resultCode == Activity.RESULT_OK)
	    		  utility.saveCameraFileToMediaAndBitmapView(R.id.certification_card_image);
	    	  break;
	      case SCUBALogGlobals.ACTIVITY_SELECT_INSTRUCTOR_CONTACT:
	      case SCUBALogGlobals.ACTIVITY_SELECT_DIVE_SHOP_CONTACT:
	          if (resultCode == Activity.RESULT_OK) {
	            Uri contactData = returnedIntent.getData();
	            // managedQuery ties the cursor to the activity's lifecycle, so it is not closed
	            // here. An empty result leaves both fields unchanged.
	            Cursor c =  managedQuery(contactData, null, null, null, null);
	            if (c.moveToFirst()) {
	              String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
	              // Both contact request codes share this branch; the request code picks which
	              // text field receives the display name.
	              if(requestCode == SCUBALogGlobals.ACTIVITY_SELECT_DIVE_SHOP_CONTACT)
	            	  utility.setTextField(R.id.certification_dive_shop, name);
	              else if (requestCode == SCUBALogGlobals.ACTIVITY_SELECT_INSTRUCTOR_CONTACT)
	            	  utility.setTextField(R.id.certification_instructor, name);
	            }
	          }
	          break;
	      }
	  }

	  
	  // Item selection listener that ignores all selections
	  public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	      public void onItemSelected(AdapterView<?> parent,
	          View view, int pos, long id) {
	    }

	      public void onNothingSelected(AdapterView<?> parent) {
	        // Do nothing.
	      }
	  }

}
