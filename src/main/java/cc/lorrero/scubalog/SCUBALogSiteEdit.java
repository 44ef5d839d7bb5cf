/*
 * An Android activity for editing one dive site. It builds the form, loads the starting values
 * through the site helper, and can run a GPS locator that fills the latitude and longitude fields.
 * It also runs a photo gallery with a viewer dialog, takes results from the camera, drawing,
 * photo-picker and contact-picker activities, and on save writes the site to the database and
 * returns its number. Four fields coordinate the locator across onResume, onPause, onLongClick,
 * onFocusChange and the locator callback: needToLocateMe, locatingMe, locatorTimeLimit and the
 * callback itself. The photoDialog and selectedPhotoPosition fields tie showImageDialog,
 * onPrepareDialog and the photo buttons in myClickHandler together.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import cc.lorrero.androidutilities.LocateMe;
import cc.lorrero.androidutilities.LocatedMe;

public class SCUBALogSiteEdit extends Activity implements OnFocusChangeListener, OnLongClickListener, OnCheckedChangeListener {

	/**
	 * This id is passed to showDialog, and onCreateDialog and onPrepareDialog match on it to
	 * return and refresh the cached photo dialog.
	 */
	private static final int PHOTO_DIALOG_ID = 1;

	/**
	 * Runs for every locator result. On failure, if a location is still wanted, it restarts the
	 * locator once with a time limit of -1 instead of the resource value.
	 */
	private final LocatedMe myLocated = new LocatedMe() {
		@Override
		public void onLocated(Location thisLocation) {
			// Any result, success or failure, ends the current run, so the flag is cleared first;
			// the retry branch below sets it back to true.
			locatingMe = false;
			if (thisLocation != null) {
				// On success the locator is stopped and needToLocateMe is cleared, so onResume
				// will not start another run.
				LocateMe.stopLocator();
				utility.makeToast("Got your coordinates!",Toast.LENGTH_SHORT);
				utility.setLatLongFields(R.id.site_latitude, (float) thisLocation.getLatitude(), R.id.site_longitude, (float) thisLocation.getLongitude());
				needToLocateMe = false;
			} else {
				utility.generalAlert("Could not get your coordinates - is your GPS turned on?" + (needToLocateMe ? " Continuing to try the GPS ..." : ""));
				// Retried once only: with no location provider on, the locator fails at once, and
				// retrying again would never end.
				if (needToLocateMe && locatorTimeLimit > 0) {
					locatorTimeLimit = -1;
					LocateMe.locateMe(getApplicationContext(), locatorTimeLimit, getResources().getInteger(R.integer.locator_desired_accuracy_m), myLocated);
					locatingMe = true;
				}
			}
			// Runs after every result, whether or not a location was found.
			makeLatLongEditable();
		}
	};

	/**
	 * Built on the first gallery tap and reused after that; it stays null until then.
	 */
	private AlertDialog photoDialog;
	private SCUBALogUtilities utility; 
	private SCUBALogSiteUtilities siteUtility;
	/**
	 * Gallery index of the image shown in the viewer; it can drop to -1 after the last image is
	 * deleted.
	 */
	private int selectedPhotoPosition;
	/**
	 * needToLocateMe comes from an intent extra and is cleared once coordinates are known;
	 * locatingMe is true while a locator run is active and stops a second run from starting.
	 */
	private boolean needToLocateMe, locatingMe;
	/**
	 * Seconds, taken from a resource; it is set to -1 on the one retry, which blocks further
	 * retries until a long click on a coordinate field resets it.
	 */
	private int locatorTimeLimit;
	/**
	 * The view given focus on each onResume; the photo and drawing buttons point it at the notes
	 * field so focus lands there on return.
	 */
	private int idOfViewToFocus;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the inflated layout picks up the global theme.
		setTheme(SCUBALogGlobals.globalTheme);
		setContentView(R.layout.site_edit);
		
		setClickListeners();
		setFocusChangeListeners();
		((RadioGroup) findViewById(R.id.site_measure_in_group)).setOnCheckedChangeListener(this);
		
		photoDialog = null;

		utility = new SCUBALogUtilities(this, getIntent()); 
		siteUtility = new SCUBALogSiteUtilities(this, utility, getIntent());
		
		// A false return means the intent carried no site, so the activity cancels and finishes
		// without setting up the locator or focus fields.
		if (!siteUtility.setInitialValues(SCUBALogGlobals.ACTIVITY_SITE_EDIT, getIntent(), true)) {
			utility.makeToast("ERROR: No site information provided. Contact the SCUBA Log developer with a bug report.",Toast.LENGTH_LONG);
			setResult(RESULT_CANCELED);
			finish();
		} else {
			idOfViewToFocus = R.id.site_name;
			// Defaults to false, so the locator starts on its own only when the caller asks for
			// it.
			needToLocateMe = getIntent().getBooleanExtra("cc.lorrero.scubalog.need_to_locate",false);
			locatingMe = false;
			locatorTimeLimit = getResources().getInteger(R.integer.locator_time_limit_s);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// ==============================================================================================

	private void setClickListeners() {
		findViewById(R.id.site_latitude).setOnLongClickListener(this);
		findViewById(R.id.site_longitude).setOnLongClickListener(this);
		findViewById(R.id.site_dive_shop).setOnLongClickListener(this);

		// The gallery is backed by the photos adapter, and a tap opens the viewer dialog at the
		// tapped position.
		Gallery picGallery = (Gallery) findViewById(R.id.site_photos);
		picGallery.setAdapter(new SCUBALogPhotosAdapter(this));
		picGallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				showImageDialog(position);
			}
		});
	}

	/**
	 * Only the coordinate fields listen for focus, so leaving either one triggers validation in
	 * onFocusChange.
	 */
	private void setFocusChangeListeners() {
		((EditText) findViewById(R.id.site_latitude)).setOnFocusChangeListener(this);
		((EditText) findViewById(R.id.site_longitude)).setOnFocusChangeListener(this);		
	}

	public class MyOnItemSelectedListener implements OnItemSelectedListener {
		/**
		 * Both callbacks ignore the event.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// do nothing - ignore selection
		}
		public void onNothingSelected(AdapterView<?> parent) {
			// do nothing
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops GPS use while the activity is hidden; needToLocateMe is kept, so onResume can
		// start the locator again.
		if (locatingMe) {
			LocateMe.stopLocator();
			locatingMe = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts only if a location is still wanted, the fields yield no coordinates, and no run
		// is active; it uses the current time limit, which is -1 after a retry.
		if (needToLocateMe && 
			utility.getLatLongFields(R.id.site_latitude, R.id.site_longitude) == null &&
			!locatingMe) {
			LocateMe.locateMe(getApplicationContext(), locatorTimeLimit, getResources().getInteger(R.integer.locator_desired_accuracy_m), myLocated);
			locatingMe = true;
		}
		// A zero id falls back to the site name field.
		if (idOfViewToFocus == 0) {
			idOfViewToFocus = R.id.site_name;
		}
		findViewById(idOfViewToFocus).requestFocus();
	}

	@Override
	public void onBackPressed() {
		// Back asks first: "No" closes the dialog with no action, and "Yes" runs the default back
		// handling, which leaves without any result set here.
		AlertDialog alert = new AlertDialog.Builder(this)
		.setMessage("You have not saved your edits! Do you really want to back out?")
		.setNegativeButton("No, keep editing", null)
		.setPositiveButton("Yes, abandon edits", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SCUBALogSiteEdit.super.onBackPressed();
			}
		}).create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.site_edit_menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the help item is handled here; every other item goes to the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.HelpItem:
			utility.showHelp(SCUBALogHelp.HELP_SITE);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return(handled);
	}
	
	public void onFocusChange(View view, boolean hasFocus) {
		//==============================================
		// this system will fire twice when a view 
		// gets focus and then loses it 
		//==============================================
		if (!hasFocus) { // handle switching away from this view
			// On leaving a coordinate field, that field is checked; if both fields now give
			// coordinates while a run is active, the locator is stopped and needToLocateMe is
			// cleared, so typed values are not overwritten and onResume does not restart it.
			switch (view.getId()) {
			case R.id.site_latitude: case R.id.site_longitude:
				if (view.getId() == R.id.site_latitude) utility.checkLatitudeField(R.id.site_latitude);
				else utility.checkLongitudeField(R.id.site_longitude);
				if (utility.getLatLongFields(R.id.site_latitude, R.id.site_longitude) != null && locatingMe) {
					LocateMe.stopLocator();
					locatingMe = false;
					needToLocateMe = false;
				}
				break;
			}
		}
	}

	/**
	 * Dispatches button clicks by view id.
	 */
	public void myClickHandler(View view) {	
		switch (view.getId()) {
		case R.id.site_take_photo:
			utility.takePhoto(SCUBALogGlobals.ACTIVITY_SITE_TAKE_PHOTO,view);
			// The camera opens another activity, so focus is moved to notes for the onResume that
			// follows its return.
			idOfViewToFocus = R.id.site_notes;
			break;
		case R.id.site_add_photo:
			utility.selectPhoto(SCUBALogGlobals.ACTIVITY_SELECT_SITE_PHOTO,view);
			idOfViewToFocus = R.id.site_notes;
			break;
		case R.id.site_do_drawing:
			utility.getDrawingAndSave(SCUBALogGlobals.ACTIVITY_SITE_GET_DRAWING,false,view);
			idOfViewToFocus = R.id.site_notes;
			break;
		case R.id.site_map:
			// Passes the site field names, -1, and the current coordinates, location and name from
			// the form to the map helper.
			utility.mapDivesOrSites(view, "site_number", "site_location", "site_name", "site_latitude", "site_longitude", -1, 
					utility.getLatLongFields(R.id.site_latitude, R.id.site_longitude),
					utility.getTextField(R.id.site_location),
					utility.getTextField(R.id.site_name));
			break;
		case R.id.site_save:
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// A null from getTextField for the name blocks the save.
			if (utility.getTextField(R.id.site_name) != null) {
				SCUBALogSiteParcel siteParcel = siteUtility.makeSiteParcel();
				Intent nextIntent = new Intent();
				// If the database save fails, the activity stays open and no result is set.
				if (siteUtility.saveSiteToDB(siteParcel)) {
					// Shows an export reminder on every modulus-th site: with numberOfSites at 9
					// and a modulus of 10, 10 % 10 is 0, so the toast appears.
					if (((SCUBALogGlobals.numberOfSites + 1) % getResources().getInteger(R.integer.export_reminder_modulus)) == 0)
						utility.makeToast("Congratulations! You have saved the details of another " + getResources().getInteger(R.integer.export_reminder_modulus) + " dive sites." +
							"See the main help menu for how to export your data for backup (in case you drop your phone in the water or something!).",Toast.LENGTH_LONG);
					// The caller receives the saved site's number in the result intent.
					nextIntent.putExtra("cc.lorrero.scubalog.db_site_number",siteParcel.siteNumber);
					setResult(RESULT_OK, nextIntent);
					finish();
				}
			} else {
				utility.makeToast("Cannot save without site name",Toast.LENGTH_LONG);	
			}
			break;
		case R.id.site_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.photo_OK:
			photoDialog.dismiss();
			utility.clearPhotoDialog(photoDialog,selectedPhotoPosition);
			// Asks the VM to run garbage collection once the dialog is cleared.
			System.gc();
			break;
		case R.id.photo_delete:
			// With three images, deleting index 2 leaves a size of 2, so the position steps back
			// to 1 and that image is shown; deleting the only image gives -1, which closes the
			// dialog.
			if (selectedPhotoPosition >= 0) {
				int newGallerySize = utility.removeImageFromGallery(selectedPhotoPosition, R.id.site_photos,true);
				utility.clearPhotoDialog(photoDialog,selectedPhotoPosition);
				if (selectedPhotoPosition >= newGallerySize)
					selectedPhotoPosition--;
				if (selectedPhotoPosition < 0) {
					photoDialog.dismiss();
				} else {
					utility.updatePhotoDialog(photoDialog,selectedPhotoPosition,R.id.site_photos,null,null);	
				}
			}
			break;
		case R.id.photo_next:
			// The new index goes to updatePhotoDialog, which redraws the dialog for that position.
			selectedPhotoPosition++;
			utility.updatePhotoDialog(photoDialog,selectedPhotoPosition,R.id.site_photos,null,null);
			break;
		case R.id.photo_previous:
			selectedPhotoPosition--;
			utility.updatePhotoDialog(photoDialog,selectedPhotoPosition,R.id.site_photos,null,null);
			break;
		}
	}
	
	public boolean onLongClick(View view) {
		boolean handled = false;
		switch (view.getId()) {
		case R.id.site_dive_shop:
			// The chosen contact comes back through onActivityResult under the same request code.
			utility.selectContact(SCUBALogGlobals.ACTIVITY_SITE_SELECT_DIVE_SHOP_CONTACT);
			handled = true;
			break;
		case R.id.site_latitude: case R.id.site_longitude:
			// Starts a fresh run with the full time limit, which restores the single retry after
			// an earlier -1; the toast appears only when the fields are empty.
			if (!locatingMe) {
				locatorTimeLimit = getResources().getInteger(R.integer.locator_time_limit_s);
				LocateMe.locateMe(getApplicationContext(), locatorTimeLimit, getResources().getInteger(R.integer.locator_desired_accuracy_m), myLocated);
				locatingMe = true;
				if (utility.getLatLongFields(R.id.site_latitude, R.id.site_longitude) == null)
					utility.makeToast("Started GPS locator",Toast.LENGTH_SHORT);
			}
			// The long click is consumed even when a run is already active.
			handled = true;
			break;
		}
		return(handled);
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switches the site's units between imperial and metric.
		switch(checkedId) {
		case R.id.site_measure_in_imperial:
			siteUtility.setSiteMeasures(SCUBALogGlobals.MEASURE_IMPERIAL);
			break;
		case R.id.site_measure_in_metric:
			siteUtility.setSiteMeasures(SCUBALogGlobals.MEASURE_METRIC);
			break;
		}		
	}

	// ==============================================================================================
	// deal with dialogs
	// ==============================================================================================

	private void showImageDialog(int position) {
		// The dialog is built once; the position is stored before showDialog so that
		// onPrepareDialog shows that image.
		if (photoDialog == null) photoDialog = utility.buildPhotoDialog(SCUBALogGlobals.ACTIVITY_SITE_EDIT);
		selectedPhotoPosition = position;
		showDialog(PHOTO_DIALOG_ID);		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PHOTO_DIALOG_ID:
			// Returns the cached dialog; any other id gives null.
			return(photoDialog);
		}
		return(null);
	}

	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case PHOTO_DIALOG_ID:
			// Runs on every showDialog call, so the reused dialog is refreshed to the current
			// position.
			utility.updatePhotoDialog(dialog,selectedPhotoPosition,R.id.site_photos,null,null);
			break;
		}
	}
	
	// ==============================================================================================
	// deal with all activity results 
	// ==============================================================================================

	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) { 
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		Bitmap bitImage;
		switch (requestCode) {
		case SCUBALogGlobals.ACTIVITY_SITE_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				// The photo is read from the camera file, not from the returned intent; any result
				// other than OK, including a user cancel, shows the failure toast.
				utility.saveCameraFileToMediaAndGallery(R.id.site_photos);
			} else {
				utility.makeToast("Sorry, your camera did not save the photo",Toast.LENGTH_LONG);
			}
			break;
		case SCUBALogGlobals.ACTIVITY_SITE_GET_DRAWING:
			if (resultCode == RESULT_OK) {
				// The drawing arrives as a bitmap extra, is saved to media, and the resulting URI
				// is added to the gallery.
				bitImage = utility.extractBitmapFromIntent(returnedIntent,"cc.lorrero.draw.bitmap_drawing");
				Uri imageUri = utility.saveBitmapToMedia(bitImage);
				utility.addImageToGallery(imageUri, R.id.site_photos,true);
			}
			break;
		case SCUBALogGlobals.ACTIVITY_SELECT_SITE_PHOTO:
			if (resultCode == RESULT_OK) {
				utility.addImageToGallery(returnedIntent.getData(), R.id.site_photos,true);
			}
			break;
		case SCUBALogGlobals.ACTIVITY_SITE_SELECT_DIVE_SHOP_CONTACT:
			if (resultCode == RESULT_OK) {
				Uri contactData = returnedIntent.getData();
				// Reads the display name from the first row of the picked contact into the dive
				// shop field; an empty cursor leaves the field as it is, and a missing column
				// throws.
				Cursor contact = managedQuery(contactData, null, null, null, null);
				if (contact.moveToFirst()) {
					String name = contact.getString(contact.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					utility.setTextField(R.id.site_dive_shop,name);
				}
			}
			break;
		}
	}

	// ==============================================================================================
	// make latitude/longitude fields editable (grey hint text)
	// ==============================================================================================

	private void makeLatLongEditable() {
		EditText editable;	
		editable = (EditText) findViewById(R.id.site_latitude);
		// Both coordinate fields get the same opaque grey hint colour.
		editable.setHintTextColor(0xFF808080);
		editable = (EditText) findViewById(R.id.site_longitude);
		editable.setHintTextColor(0xFF808080);
	}

}
