package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import cc.lorrero.androidutilities.LocateMe;
import cc.lorrero.androidutilities.LocatedMe;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SCUBALogDiveEdit extends Activity
  implements View.OnFocusChangeListener, View.OnLongClickListener,
	     RadioGroup.OnCheckedChangeListener {

  private SCUBALogUtilities utility;
  private SCUBALogDiveUtilities diveUtility;

    
    //
    // Internal data
    //

  // IDs for the pop-up dialogs
  private static final int 
    DATE_DIALOG_ID=0, TIME_IN_DIALOG_ID=1, TIME_OUT_DIALOG_ID=2, 
    DURATION_DIALOG_0_ID=3, DURATION_DIALOG_3_ID=4, DURATION_DIALOG_30_ID=5,
    PHOTO_DIALOG_ID=6;
    
  // this too is an artifact of the dialog's lack of arguments: things need
  // to know which field the dialog is intended to write to
  private int idOfDialogStarter;

  // the drawable for the buddy and DM signature buttons
  private Drawable savedSignatureButton;

  // this is the dialog that handles the photos gallery display
  private AlertDialog photoDialog;

  // this is for discriminating regular buttons from signature buttons in the
  // photo dialog
  private int selectedPhotoPosition;

  // the view to receive the focus when this activity comes to top
  private int idOfViewToFocus;

    
    //
    // Location-related data
    //
  private boolean needToLocateMe;
  private boolean locatingMe;
  private int locatorTimeLimit;

  // This is the callback invoked by LocateMe when the location has been
  // found (or the search has failed)
  private final LocatedMe myLocated=new LocatedMe() {
      // Called when a locateMe run ends, with null when no fix was found. Success stops the
      // locator and clears needToLocateMe so onResume will not start it again. Failure while
      // needToLocateMe is set restarts the locator once with no time limit.
      public void onLocated(Location thisLocation) {
	locatingMe=false;
	if (thisLocation!=null) {
	  LocateMe.stopLocator();
	  utility.makeToast("Got your coordinates!",Toast.LENGTH_SHORT);
	  utility.setLatLongFields(R.id.latitude,
				   (float)thisLocation.getLatitude(),
				   R.id.longitude,
				   (float)thisLocation.getLongitude());
	  needToLocateMe=false;
	}
	else {
	  utility.generalAlert("Could not get your coordinates "
			       +"- is your GPS turned on?"
			       +(needToLocateMe?
				 " Continuing to try the GPS ..."
				 :""));
	  // Retried once only: with no location provider on, the locator fails at once, and
	  // retrying again would never end.
	  if (needToLocateMe && locatorTimeLimit>0) {

	    // keep polling without a time limit
	    locatorTimeLimit=-1;
	    // The -1 limit stays in force. onResume restarts with it after a pause, until a long press
	    // on latitude or longitude resets it to the configured limit.
	    LocateMe.locateMe(getApplicationContext(),
			      locatorTimeLimit,
			      getResources().getInteger(R.integer.locator_desired_accuracy_m),
			      myLocated);
	    locatingMe=true;
	  }
	}
	// Runs on success and on failure alike.
	makeLatLongEditable();
      }
    };

  //
  // Standard activity lifecycle methods
  //

  /** Called when the activity is first created */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // setTheme must come before setContentView so the inflated views pick up the theme.
    setTheme(SCUBALogGlobals.globalTheme);
    setContentView(R.layout.dive_edit);

    // This is a fast way to set up a lot of shared handlers
    setClickListeners();

    setSpinners();

    setFocusChangeListeners();

    // listen for changes of the measurement units
    ((RadioGroup)findViewById(R.id.measure_in_group)).
	setOnCheckedChangeListener(this);
    
    // save the drawables for the buddy and DM signature buttons
    savedSignatureButton = findViewById(R.id.buddy_signature).
      getBackground();

    // don't create the photos dialog until it's needed
    photoDialog=null;

    // create the utility
    utility=new SCUBALogUtilities(this,getIntent());

    // create the dive utility
    diveUtility=new SCUBALogDiveUtilities(this,utility,getIntent());

    if (utility.reachedDivesSavedLimit()) {
      utility.limitToast("SCUBALog LIMIT: Seems like you are finding SCUBA Log useful!",false);
    }

    // On failure the activity finishes with RESULT_CANCELED and the focus, cumulative time and
    // locator setup below is skipped.
    if (!diveUtility.setInitialValues(SCUBALogGlobals.ACTIVITY_DIVE_EDIT,
				      getIntent(),true)) {
      utility.makeToast("ERROR: No dive information provided. Contact the SCUBA Log developer with a bug report.",
			Toast.LENGTH_LONG);
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
    else {
      // default focus is the dive site
      idOfViewToFocus=R.id.site;

      // store this dive's bottom time, negated, with the cumulative dive
      // time accounting
      int diveTime=testAndSetTime(R.id.time_in,R.id.time_out,
				  R.id.actual_bottom_time,-1,
				  false);
      // -1 means time in or time out is unset, and 0 is stored instead of a negated bottom time.
      if (diveTime>=0)
	diveUtility.saveCumulativeDiveTime(-diveTime);
      else
	diveUtility.saveCumulativeDiveTime(0);

      // do we need to locate?
      needToLocateMe=getIntent().getBooleanExtra("cc.lorrero.scubalog.need_to_locate",false);
      locatingMe=false;
      locatorTimeLimit=getResources().getInteger(R.integer.locator_time_limit_s);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  private void setClickListeners() {

    // Set the long click listeners
    findViewById(R.id.date).setOnLongClickListener(this);
    findViewById(R.id.site).setOnLongClickListener(this);
    findViewById(R.id.latitude).setOnLongClickListener(this);
    findViewById(R.id.longitude).setOnLongClickListener(this);
    findViewById(R.id.dive_shop).setOnLongClickListener(this);
    findViewById(R.id.last_time_out).setOnLongClickListener(this);
    findViewById(R.id.time_in).setOnLongClickListener(this);
    findViewById(R.id.safety_stop).setOnLongClickListener(this);
    findViewById(R.id.time_out).setOnLongClickListener(this);
    findViewById(R.id.actual_bottom_time).setOnLongClickListener(this);
    findViewById(R.id.residual_nitrogen_time).setOnLongClickListener(this);

    findViewById(R.id.buddy).setOnLongClickListener(this);
    findViewById(R.id.buddy_signature).setOnLongClickListener(this);
    findViewById(R.id.owsi_dm).setOnLongClickListener(this);
    findViewById(R.id.owsi_dm_signature).setOnLongClickListener(this);

    // set up the photo display
    Gallery photoDisplay=(Gallery) findViewById(R.id.photos);
    photoDisplay.setAdapter(new SCUBALogPhotosAdapter(this));
    photoDisplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	public void onItemClick(AdapterView<?> parent,View v,
				int position, long id) {
	  v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	  showImageDialog(position);
	 }
      });
  }

  private void setSpinners() {
    // build the pressure group adapter
    ArrayAdapter<CharSequence> pressureGroupAdapter=
    	ArrayAdapter.createFromResource(SCUBALogDiveEdit.this,
					R.array.pressure_groups,
					android.R.layout.simple_spinner_item);
    pressureGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	// apply the adapter
    Spinner apply_here;
    // One adapter is shared by all three pressure group spinners.
    apply_here=(Spinner)findViewById(R.id.last_pressure_group);
    apply_here.setAdapter(pressureGroupAdapter);
    apply_here=(Spinner)findViewById(R.id.start_pressure_group);
    apply_here.setAdapter(pressureGroupAdapter);
    apply_here=(Spinner)findViewById(R.id.end_pressure_group);
    apply_here.setAdapter(pressureGroupAdapter);
  }

  private void setFocusChangeListeners() {
    // Tell Dive Edit to handle focus changes for those fields that require
    // some reformatting when the user exits them.

    // all of these are going to be implemented as part of onFocusChange

    // make Dive Edit handle focus changes for some specific fields
    ((EditText)findViewById(R.id.date)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.latitude)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.longitude)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.last_time_out)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.time_in)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.max_depth)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.safety_stop)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.time_out)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.actual_bottom_time)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.residual_nitrogen_time)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.exposure_O2)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.computer)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.gas)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.start_pressure)).
	setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.end_pressure)).
	setOnFocusChangeListener(this);
  }

  //
  // Lifecycle for the purpose of acquiring and releasing the GPS
  // locator. We start it when the activity is put in the foreground and stop
  // it when the activity is put in the background.
  //
  @Override
  public void onPause() {
    super.onPause();

    // if we are locating me, be sure that the activity halts the
    // locator
    if (locatingMe) {
      // locatingMe is cleared so that onResume can start a fresh search.
      LocateMe.stopLocator();
      locatingMe=false;
    }
  }

 @Override 
  public void onResume() {
   super.onResume();

   // check whether the activity needs to locate me
   if (needToLocateMe) {
     // and whether no coordinates have been entered and no locator is running
     if (utility.getLatLongFields(R.id.latitude,R.id.longitude)==null &&
	 locatingMe==false) {
       // The locator is started here only when needToLocateMe is set, both coordinates are still
       // empty and nothing is running. onPause stops it, so leaving and returning starts a new
       // search.
       LocateMe.locateMe(getApplicationContext(),locatorTimeLimit,
			 getResources().getInteger(R.integer.locator_desired_accuracy_m),
			 myLocated);
       locatingMe=true;
     }
   }

   // If the focus has not been set, set it to the dive site
   if (idOfViewToFocus==0)
     idOfViewToFocus=R.id.site;
   
   // set the focus, regardless of whence we have come
   findViewById(idOfViewToFocus).requestFocus();
 }

  @Override
  public void onBackPressed() {
    // need to check with the user to ensure this is what he/she wants to do
    AlertDialog theDialog=new AlertDialog.Builder(this)
      .setMessage("You have not saved your edits! Do you really want to back out?")
      .setNegativeButton("No, keep editing",null)
      .setPositiveButton("Yes, abandon edits",new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog,
			    int whichButton) {
	  // Only the confirm button leaves. The negative button just closes the dialog.
	  SCUBALogDiveEdit.super.onBackPressed();
	}	
        })
      .create();
    
    theDialog.show();
  }

  //
  // Setup and interaction with the Options menu
  // 
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater standardMenuFiller=getMenuInflater();
    standardMenuFiller.inflate(R.menu.dive_edit_menu,menu);
    return true;
  }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval=true;
	switch (item.getItemId()) {
	case R.id.HelpItem:
	  utility.showHelp(SCUBALogHelp.HELP_DIVE);
	  break;
	default:
	  retval=super.onOptionsItemSelected(item);
	}
	return retval;
    }

  //
  // Method for implementing field-level cross-checking based on the value
  // of other fields as these fields lose that focus.
  //  
  @Override
  public void onFocusChange(View v, boolean hasGotFocus) {
    // We need to reformat the field when it loses focus; this method is
    // the standard callback for the event
    if (!hasGotFocus) {
      // go to what we should do
      switch (v.getId()) {
      case R.id.date:
	utility.reformatDate(R.id.date);
	updateCumulativeO2Exposure();
	break;
      case R.id.latitude:
      case R.id.longitude:
	if (v.getId()==R.id.latitude) {
	  utility.checkLatitudeField(R.id.latitude);
	}
	else {
	  utility.checkLongitudeField(R.id.longitude);
	} 
	// once both coordinates have been entered, stop the locator
	if (utility.getLatLongFields(R.id.latitude,
				     R.id.longitude)!=null) {
	  if (locatingMe) {
	      LocateMe.stopLocator();
	      locatingMe=false;
	      needToLocateMe=false;
	  }
	}
	break;
      case R.id.last_time_out:
	utility.reformatTime(R.id.last_time_out,false);
	testAndSetTime(R.id.last_time_out,R.id.time_in,R.id.surface_interval,-1,
		       false);
	break;
      case R.id.time_in:
	// Falls through, so leaving time in redoes everything that time out does, and both fields get
	// reformatted.
	utility.reformatTime(R.id.time_in,false);
	// fall into the next
      case R.id.time_out:
	utility.reformatTime(R.id.time_out,false);
	testAndSetTime(R.id.last_time_out,R.id.time_in,R.id.surface_interval,-1,
		       false);
	int concreteNumberOfMinutes=
	    testAndSetTime(R.id.time_in,R.id.time_out,R.id.actual_bottom_time,-1,
			   false);
	// Total and cumulative times are written only when both time in and time out are set.
	if (concreteNumberOfMinutes>=0) {
	  utility.setTimeField(R.id.total_bottom_time,
			       concreteNumberOfMinutes,false);
	  testAndSetTime(R.id.time_in,R.id.time_out,R.id.cumulative_dive_time,-1,
			 true);
	}
	updateCumulativeO2Exposure();
	// make sure any consumption changes get handled
	diveUtility.sacsifyFields();
	break;
      case R.id.safety_stop:
	utility.reformatTime(R.id.safety_stop,false);
	break;
      case R.id.actual_bottom_time:
	utility.reformatTime(R.id.actual_bottom_time,false);
	// keep the time fields consistent when only one of time in and time
	// out has been set
	if (diveUtility.getTimeField(R.id.time_in)>=0&&
	    diveUtility.getTimeField(R.id.time_out)<0) {
	  // Fills in the missing end: time out = time in + bottom time.
	  testAndSetTime(R.id.time_in,R.id.actual_bottom_time,R.id.time_out,1,
			 false);
	} else if (diveUtility.getTimeField(R.id.time_in)<0&&
		   diveUtility.getTimeField(R.id.time_out)>=0) {
	  // Time in = time out - bottom time, wrapped past midnight, e.g. time out 00:10 (10) with a
	  // bottom time of 30 gives 1420, which is 23:40.
	  testAndSetTime(R.id.actual_bottom_time,R.id.time_out,R.id.time_in,-1,
			 false);
	}
	// total bottom time = actual bottom time plus time for residual 
	// nitrogen adjustment
	testAndSetTime(R.id.actual_bottom_time,R.id.residual_nitrogen_time,
		       R.id.total_bottom_time,1,false);
	// use the new actual bottom time to update the computed consumption
	// fields
	diveUtility.sacsifyFields();
	// fall into the next
      case R.id.residual_nitrogen_time:
	// Also reached by fall-through from actual bottom time, which has already computed the same
	// total.
	utility.reformatTime(R.id.residual_nitrogen_time,false);
	// total bottom time = actual bottom time plus time for residual 
	// nitrogen adjustment
	testAndSetTime(R.id.actual_bottom_time,R.id.residual_nitrogen_time,
		       R.id.total_bottom_time,1,false);
	break;
      case R.id.exposure_O2:
	updateCumulativeO2Exposure();
	break;
      case R.id.computer:
	diveUtility.computerizeFields(utility.getTextField(R.id.computer));
	break;
      case R.id.gas:
	diveUtility.gasifyFields(utility.getTextField(R.id.gas),
				 utility.getTextField(R.id.computer));
	break;
      case R.id.max_depth:
      case R.id.start_pressure:
      case R.id.end_pressure:
	// max depth, end or start pressure has changed, so we have to update the gas
	// consumption and rate of consumption
	diveUtility.sacsifyFields();
      }
    }
  }

  //
  // Handles the results of the activities started from this one
  //
  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent returnedIntent) {
    super.onActivityResult(requestCode,resultCode,returnedIntent);
    // These request codes must match the ones passed from onLongClick and myClickHandler.
    switch (requestCode) {
    case SCUBALogGlobals.ACTIVITY_SELECT_BUDDY_CONTACT:  // buddy picked from the contacts
    case SCUBALogGlobals.ACTIVITY_SELECT_OWSI_DM_CONTACT:  // OWSI/DM picked from the contacts
    case SCUBALogGlobals.ACTIVITY_SELECT_DIVE_SHOP_CONTACT: // dive shop picked from the contacts
      if (resultCode==RESULT_OK) {
	// Get the URI that points to the selected contact
	Uri contactUri=returnedIntent.getData();

	// And this is the query that we will use
	Cursor contactCursor=managedQuery(contactUri,null,null,null,null);
	String name;

	// If the query returned anything, do something with it
	if (contactCursor.moveToFirst()) {

	  // we want the contact's name
	  name=contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

	  // now, put the name in the dive shop, buddy or DM field
	  if (requestCode==SCUBALogGlobals.ACTIVITY_SELECT_DIVE_SHOP_CONTACT)
	    utility.setTextField(R.id.dive_shop,name);
	  else {
	    if (requestCode==SCUBALogGlobals.ACTIVITY_SELECT_BUDDY_CONTACT)
	      utility.setTextField(R.id.buddy,name);
	    else {
	      if (requestCode==SCUBALogGlobals.ACTIVITY_SELECT_OWSI_DM_CONTACT)
		utility.setTextField(R.id.owsi_dm,name);
	    }
	  }
	}
      }
      break;
    case SCUBALogGlobals.ACTIVITY_SELECT_PHOTO: // photo picked
      if (resultCode==RESULT_OK)
	utility.addImageToGallery(returnedIntent.getData(),R.id.photos,true);
      break;
    case SCUBALogGlobals.ACTIVITY_TAKE_PHOTO: // photo taken with the camera
      if (resultCode==RESULT_OK)
	utility.saveCameraFileToMediaAndGallery(R.id.photos);
      else
	utility.makeToast("Sorry, your camera did not save the photo",
		    Toast.LENGTH_LONG);
      break;
    // For both signature codes, any result other than OK clears the stored signature and restores
    // the unsigned button.
    case SCUBALogGlobals.ACTIVITY_GET_BUDDY_SIGNATURE: // buddy signature
      if (resultCode==RESULT_OK)
	saveSignatureToButton(R.id.buddy_signature,
                              utility.extractBitmapFromIntent(returnedIntent,
                                                              "cc.lorrero.draw.bitmap_drawing"));
      else
	saveSignatureToButton(R.id.buddy_signature,null);
      break;
    case SCUBALogGlobals.ACTIVITY_GET_OWSI_DM_SIGNATURE: // OWSI/DM signature
      if (resultCode==RESULT_OK)
	saveSignatureToButton(R.id.owsi_dm_signature,
			      utility.extractBitmapFromIntent(returnedIntent,
							      "cc.lorrero.draw.bitmap_drawing"));
      else
	saveSignatureToButton(R.id.owsi_dm_signature,null);
      break;
    case SCUBALogGlobals.ACTIVITY_GET_DRAWING: // drawing
      if (resultCode==RESULT_OK) {

	// save the drawing to the media store and add it to the gallery
	utility.addImageToGallery(utility.saveBitmapToMedia(utility.extractBitmapFromIntent(returnedIntent,
											   "cc.lorrero.draw.bitmap_drawing")),
				  R.id.photos,true);
      }
      break;

    //
    // A site selected from the site list for this dive
    //
    case SCUBALogGlobals.ACTIVITY_SITE_LIST:
      if (resultCode==Activity.RESULT_OK) {

	// now, unpack the thing that we got back, and assign it to the
	// fields
	diveUtility.setFieldsFromSiteParcel(returnedIntent.getParcelableExtra("cc.lorrero.scubalog.selected_site_for_dive"));
      } // else leave site alone
      // check whether we have both fields of the lat/lng string
      if (utility.getLatLongFields(R.id.latitude,
				   R.id.longitude)!=null) {
	// Runs even when the site pick was cancelled, so coordinates entered earlier also stop the
	// locator.
	if (locatingMe) {
	  LocateMe.stopLocator();
	  locatingMe=false;
	  needToLocateMe=false;
	}
      }
      
      break;

    default:
    }
  }

  /**
   * Keeps the stored bitmap and the button together. A signature becomes the background with an
   * empty label. Null restores the default drawable saved in onCreate, which both buttons share,
   * along with the unsigned label.
   */
  private void saveSignatureToButton(int whichButton,Bitmap newSignature) {
    Button sigButton=(Button)findViewById(whichButton);
    diveUtility.setSavedSignature(whichButton,newSignature);
    if (newSignature!=null) {
      sigButton.setBackgroundDrawable(new BitmapDrawable(getResources(),
			diveUtility.getSavedSignature(whichButton)));
      sigButton.setText("");
    } else {
      sigButton.setBackgroundDrawable(savedSignatureButton);
      sigButton.setText(R.string.signed_button_text);
    }
  }

  //
  // This is the handler for the button clicks declared in the layout
  // 
  public void myClickHandler(View v) {
    switch (v.getId()) { 
    case R.id.save:
      // since this button is pressed by a finger, handle the haptic feedback
      v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      // All four fields must parse. A negative parseTime counts as missing.
      if (utility.parseDate(R.id.date)!=null&&
	  utility.getTextField(R.id.site)!=null&&
	  utility.parseTime(R.id.time_in)>=0&&
	  utility.parseTime(R.id.time_out)>=0) {
	
	SCUBALogDiveParcel diveParcel=diveUtility.makeDiveParcel();
	
	// make sure that we have saved a contact if the user wants that handled
	// automatically
	if (SCUBALogGlobals.makeContactFromBuddy&&
	    diveParcel.buddy!=null&&
	    utility.findContactURI(diveParcel.buddy)==null) {
	  utility.addContact(diveParcel.buddy);
	}
	
	// now finish the call
	Intent nextIntent=new Intent();
	// If the save fails, the activity stays open with the edits kept.
	if (diveUtility.saveDiveToDB(diveParcel)) {
	  // Fires when numberOfDives + 1 is a multiple of export_reminder_modulus, e.g. with a modulus
	  // of 10, when numberOfDives is 9 or 19.
	  if (((SCUBALogGlobals.numberOfDives+1)%getResources().getInteger(R.integer.export_reminder_modulus))==0) {
	    utility.makeToast("Congratulations! You have logged another "+getResources().getInteger(R.integer.export_reminder_modulus)+" dives."
	                      +"See the main help menu for how to export your data for backup (in case you drop your phone in the water or something!).",
			      Toast.LENGTH_LONG);
	  }
	  nextIntent.putExtra("cc.lorrero.scubalog.db_dive_number",
			      diveParcel.diveNumber);
	  setResult(RESULT_OK,nextIntent);
	  finish();
	}
      }
      else {
	utility.makeToast("Cannot save without date, site, time in, and time out",
		    Toast.LENGTH_LONG);
      }
      break;
    case R.id.map:
      utility.mapDivesOrSites(v,
			      "dive_number",
			      "location",
			      "date",
			      "latitude",
			      "longitude",
			      -1,
			      utility.getLatLongFields(R.id.latitude,R.id.longitude),
			      utility.getTextField(R.id.site),
			      utility.getTextField(R.id.date));
      break;
    case R.id.add_photo:
      utility.selectPhoto(SCUBALogGlobals.ACTIVITY_SELECT_PHOTO,v);
      // On return from the picker, onResume moves focus to this view.
      idOfViewToFocus=R.id.notes;
      break;
    case R.id.take_photo:
      utility.takePhoto(SCUBALogGlobals.ACTIVITY_TAKE_PHOTO,v);
      idOfViewToFocus=R.id.notes;
      break;
    case R.id.do_drawing:
      // note: no haptic feedback
      idOfViewToFocus=R.id.notes;
      utility.getDrawingAndSave(SCUBALogGlobals.ACTIVITY_GET_DRAWING,false,v);
      break;
    // Signature buttons reuse the photo dialog. The position passed is the negated view ID, which
    // is negative because generated resource IDs are positive, so it cannot collide with gallery
    // positions (0 and up). photo_OK and photo_delete negate it back to find the button.
    case R.id.buddy_signature:
    case R.id.owsi_dm_signature:
      if (v.getId()==R.id.buddy_signature)
	idOfViewToFocus=R.id.owsi_dm;
      else
	idOfViewToFocus=R.id.owsi_dm_number;
      Button thisButton=(Button)v;
      // give haptic feedback because this is a button press
      v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      // An empty label marks a stored signature. saveSignatureToButton and the signature delete
      // path set the label and the stored bitmap together.
      if (thisButton.getText().toString().equals("")) {
	// the button shows a signature, so display it in the photo dialog,
	// using the negative button ID as the position
	showImageDialog(-v.getId());
      }
      else {
	// no signature yet, so start the signature drawing
	thisButton.performLongClick();
      }
      break;

    case R.id.photo_OK:

      // For a signature, the button background is rebuilt from the stored bitmap after the dialog
      // is dismissed and cleared.
      photoDialog.dismiss();
      utility.clearPhotoDialog(photoDialog,selectedPhotoPosition);
      // request garbage collection
      System.gc();
      // a negative position is a sign that we were really showing a
      // signature rather than a photo
      if (selectedPhotoPosition<0) {
	// reformat the signature button
	Button this_button;
	// -selectedPhotoPosition is the signature button's view ID.
	this_button=(Button)findViewById(-selectedPhotoPosition);

	switch (-selectedPhotoPosition) {
	case R.id.buddy_signature:
	  this_button.setBackgroundDrawable(new BitmapDrawable(getResources(),
							       diveUtility.getSavedSignature(R.id.buddy_signature)));
	  break;
	case R.id.owsi_dm_signature:
	  this_button.setBackgroundDrawable(new BitmapDrawable(getResources(),
							       diveUtility.getSavedSignature(R.id.owsi_dm_signature)));
	  break;
	}
	
      }
      break;
    case R.id.photo_delete:
      // if this is not a signature button, remove the current photo from
      // the list and back up the dialog
      if (selectedPhotoPosition>=0) {
	int numPhotos;

	// removeImageFromGallery returns the number of photos left. If the deleted photo was the last
	// in the list, step back one. E.g. deleting position 2 of 3 leaves 2 photos and shows position
	// 1; deleting the only photo gives -1 and closes the dialog.
	numPhotos=utility.removeImageFromGallery(selectedPhotoPosition,R.id.photos,true);
	utility.clearPhotoDialog(photoDialog,selectedPhotoPosition);
	if (selectedPhotoPosition>=numPhotos) {
	  selectedPhotoPosition--;
	}
	
	if (selectedPhotoPosition<0) {
	  // we deleted the last photo, so we close the dialog
	  photoDialog.dismiss();
	}
	else {
	  utility.updatePhotoDialog(photoDialog,selectedPhotoPosition,R.id.photos,null,null);
	}
      }
      else {
	// this deletes the signature
	photoDialog.dismiss();
	
	// now, update the Button to reflect the stored value
	Button this_button;
	this_button=(Button)findViewById(-selectedPhotoPosition);
		
	// reset to the unsigned button view
	this_button.setBackgroundDrawable(savedSignatureButton);
	this_button.setText(R.string.signed_button_text);
	
	// now erase the on-file image
	diveUtility.setSavedSignature(-selectedPhotoPosition,null);
      }
      break;
    case R.id.photo_previous:
      selectedPhotoPosition--;
      utility.updatePhotoDialog(photoDialog,selectedPhotoPosition,R.id.photos,null,null);
      break;
    case R.id.photo_next:
      selectedPhotoPosition++;
      utility.updatePhotoDialog(photoDialog,selectedPhotoPosition,R.id.photos,null,null);
      break;
    case R.id.cancel:
      setResult(RESULT_CANCELED);
      finish();
      break;
    }
  }
    
  //
  // This is the handler for long clicks that launch pick lists and the like
  // 
  public boolean onLongClick(View v) {
    boolean retval=true; // assume we'll handle the click
    // This is recorded before any dialog opens because showDialog carries no arguments. The date
    // and time listeners write to this view, then reset it to 0, and a set that arrives while it
    // is 0 is ignored.
    idOfDialogStarter=v.getId();
    switch (v.getId()) {
      
      //
      // Pop-up date picker implementation
      // 
    case R.id.date:
      showDialog(DATE_DIALOG_ID);
      break;
      //
      // Choose the dive site from the site list
      // 
    case R.id.site:
      Intent nextIntent=new Intent();
      nextIntent.setClassName("cc.lorrero.scubalog","cc.lorrero.scubalog.SCUBALogSiteList");

      // This extra tells SCUBALogSiteList that a site is being selected for
      // this dive
      nextIntent.putExtra("cc.lorrero.scubalog.selecting_site_for_dive",true);
      
      startActivityForResult(nextIntent,SCUBALogGlobals.ACTIVITY_SITE_LIST);
      break;
      // long press does GPS latitude/longitude lookup
    case R.id.latitude:
    case R.id.longitude:
      if (!locatingMe) {
	locatorTimeLimit=getResources().getInteger(R.integer.locator_time_limit_s);
	LocateMe.locateMe(getApplicationContext(),locatorTimeLimit,
			  getResources().getInteger(R.integer.locator_desired_accuracy_m),
			  myLocated);
	locatingMe=true;
	if (utility.getLatLongFields(R.id.latitude,
				     R.id.longitude)==null) {
	  utility.makeToast("Started GPS locator",Toast.LENGTH_SHORT);
	}
      }
      else {
	utility.makeToast("GPS locator is running",Toast.LENGTH_SHORT);
      }
      break;
      //
      // Pop-up dive shop picker implementation
      // 
    case R.id.dive_shop:
      utility.selectContact(SCUBALogGlobals.ACTIVITY_SELECT_DIVE_SHOP_CONTACT);
      break;
      //
      // Pop-up time and duration pickers
      //
    case R.id.last_time_out:
    case R.id.time_in:
      showDialog(TIME_IN_DIALOG_ID);
      break;
    case R.id.time_out:
      showDialog(TIME_OUT_DIALOG_ID);
      break;
    case R.id.actual_bottom_time:
      showDialog(DURATION_DIALOG_30_ID);
      break;
    case R.id.residual_nitrogen_time:
      showDialog(DURATION_DIALOG_0_ID); 
      break;
    case R.id.safety_stop:
      showDialog(DURATION_DIALOG_3_ID); 
      break;
      //
      // Pop-up picker for buddy name and signature launcher
      // 
    case R.id.buddy:
      utility.selectContact(SCUBALogGlobals.ACTIVITY_SELECT_BUDDY_CONTACT);
      break;
    case R.id.buddy_signature:
      utility.getDrawingAndSave(SCUBALogGlobals.ACTIVITY_GET_BUDDY_SIGNATURE,true,v);
      break;
    case R.id.owsi_dm:
      utility.selectContact(SCUBALogGlobals.ACTIVITY_SELECT_OWSI_DM_CONTACT);
      break;
    case R.id.owsi_dm_signature:
      utility.getDrawingAndSave(SCUBALogGlobals.ACTIVITY_GET_OWSI_DM_SIGNATURE,true,v);
      break;
    default:
      // if we have reached here, we did not handle the long click
      retval=false;
    }
    return retval;
  }

  public void onCheckedChanged(RadioGroup radioGroup,int checkedRadioId) {
    switch (checkedRadioId) {
    case R.id.measure_in_imperial:
      // Any other ID leaves the units unchanged but still refreshes the fields.
      diveUtility.setMeasures(SCUBALogGlobals.MEASURE_IMPERIAL);
      break;
    case R.id.measure_in_metric:
      diveUtility.setMeasures(SCUBALogGlobals.MEASURE_METRIC);
      break;
    default:
    }

    // make sure that the conversion gets shown everywhere that it needs to be
    // made visible
    diveUtility.sacsifyFields();
  }

  
    //
    // This listener serves as the callback for the date
    // picker dialog; called from the dialog itself
    //
  private DatePickerDialog.OnDateSetListener dateSetListener
    = new DatePickerDialog.OnDateSetListener() {
	public void onDateSet(DatePicker view,
			      int year,
			      int month,
			      int day) {
	  if (idOfDialogStarter>0)
	    {
	      // DatePicker months are 0-based, the same as GregorianCalendar, so the month passes
	      // through unchanged.
	      GregorianCalendar calendar=new GregorianCalendar(year,month,day);
	      utility.setDateField(idOfDialogStarter,calendar.getTime());

	      // clear the reference to the starting view
	      idOfDialogStarter=0;
	    }
	}
    };

  //
  // This listener serves as the callback for the time
  // picker dialog; called from the dialog itself
  //
  private TimePickerDialog.OnTimeSetListener timeSetListener
    = new TimePickerDialog.OnTimeSetListener() {
	public void onTimeSet(TimePicker timepicker,
			      int inp_hrs,
			      int inp_min) {
 
	  if (idOfDialogStarter>0) {
	    // Picker hours and minutes become total minutes, e.g. 1:30 gives 90. Duration fields reuse
	    // the 24-hour time picker, so a picked duration tops out at 23:59.
	    utility.setTimeField(idOfDialogStarter,inp_hrs*60+inp_min,false);
	    // remember to call the focus handler to do the reformatting, as this
	    // does not come through the regular mechanism
	    onFocusChange(((EditText)findViewById(idOfDialogStarter)),false);
	    
	    // clear the reference to the starting view
	    idOfDialogStarter=0;
	    diveUtility.sacsifyFields();
	  }
	}
    };

  //
  // Pop-up dialog creation
  //
  @Override
  // This method is only called ONCE per dialog, so care must be taken when
  // updating the data displayed in the dialog (see onPrepareDialog method
  // for how this is accomplished)
  protected Dialog onCreateDialog(int id) {

    // Runs once per ID and the result is kept, so photoDialog must already be built before
    // PHOTO_DIALOG_ID is first shown. showImageDialog does that. Per-open values are loaded in
    // onPrepareDialog.
    Dialog dialog=null;

    switch(id) {
    case DATE_DIALOG_ID:
      // date default is today
      GregorianCalendar now=new GregorianCalendar();
      now.setTime(new Date());
      dialog = new DatePickerDialog(this,
				    dateSetListener,
				    now.get(Calendar.YEAR),
				    now.get(Calendar.MONTH),
				    now.get(Calendar.DAY_OF_MONTH));
      break;
    case TIME_IN_DIALOG_ID:
    case TIME_OUT_DIALOG_ID: 
      dialog = new TimePickerDialog(this,
				    timeSetListener,
				    0,0, // initialization defaults ignored
				    true);
      dialog.setTitle("What time?");
      break;
    case DURATION_DIALOG_0_ID:
    case DURATION_DIALOG_3_ID:
    case DURATION_DIALOG_30_ID: 
      dialog = new TimePickerDialog(this,
				    timeSetListener,
				    0,0, // initialization defaults ignored
				    true);
      dialog.setTitle("How long?");
      break;
    case PHOTO_DIALOG_ID:
      dialog=photoDialog;
      break;
    default:
      dialog=null;
    }
    return dialog;
  }

  //
  // Opens the modal dialog window with the photo gallery in it
  //
  private void showImageDialog(int position) {
    // Built on first use and reused afterwards. onCreateDialog hands back this same instance.
    if (photoDialog==null)
      photoDialog=utility.buildPhotoDialog(SCUBALogGlobals.ACTIVITY_DIVE_EDIT);

    selectedPhotoPosition=position;
    
    // open the dialog
    showDialog(PHOTO_DIALOG_ID);
  }

  //
  // Pop-up dialog preparation and display
  //
  @Override 
  protected void onPrepareDialog(int id,Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    Date tempDate;
    switch(id) {
    case DATE_DIALOG_ID:
      tempDate=utility.parseDate(R.id.date);
      if (tempDate!=null) {
	GregorianCalendar currentDate=new GregorianCalendar();
	currentDate.setTime(tempDate);
	((DatePickerDialog)dialog).updateDate(currentDate.get(Calendar.YEAR),
					      currentDate.get(Calendar.MONTH),
					      currentDate.get(Calendar.DAY_OF_MONTH));
      }
      break;
    // last_time_out shares this ID, so its picker is also seeded from time in, while the chosen
    // time is written to last_time_out.
    case TIME_IN_DIALOG_ID:
      int tempInt;
      tempInt=utility.parseTime(R.id.time_in);
      if (tempInt>=0)
	// TimePickerDialog needs hours field to be in [0,23]
	((TimePickerDialog)dialog).updateTime(tempInt/60,
					      tempInt%60);
      else { // set the default to the current time of day
	Time today = new Time();
	today.setToNow();
	((TimePickerDialog)dialog).updateTime(today.hour,today.minute);
      }
      break;
    case TIME_OUT_DIALOG_ID:
      tempInt=utility.parseTime(R.id.time_out);
      if (tempInt>=0)
	((TimePickerDialog)dialog).updateTime(tempInt/60,
					      tempInt%60);
      else { // set the default to the same as time in
	tempInt=utility.parseTime(R.id.time_in);
	if (tempInt>=0)
	  ((TimePickerDialog)dialog).updateTime(tempInt/60,
						tempInt%60);
	else { // or else to the current time of day
	  Time today = new Time();
	  today.setToNow();
	  ((TimePickerDialog)dialog).updateTime(today.hour,today.minute);
	}
      }

      break;
    // Durations test > 0, so a zero field opens at the default for its ID: 0:00, 0:03 or 0:30, as
    // chosen in onLongClick.
    case DURATION_DIALOG_0_ID:
      tempInt=utility.parseTime(idOfDialogStarter);
      if (tempInt>0)
	((TimePickerDialog)dialog).updateTime(tempInt/60,
					      tempInt%60);
      else {
	((TimePickerDialog)dialog).updateTime(0,0);
      }
      break;
    case DURATION_DIALOG_3_ID:
      tempInt=utility.parseTime(idOfDialogStarter);
      if (tempInt>0)
	((TimePickerDialog)dialog).updateTime(tempInt/60,
					      tempInt%60);
      else {
	((TimePickerDialog)dialog).updateTime(0,3);
      }
      break;
    case DURATION_DIALOG_30_ID:
      tempInt=utility.parseTime(idOfDialogStarter);
      if (tempInt>0)
	((TimePickerDialog)dialog).updateTime(tempInt/60,
					      tempInt%60);
      else {
	((TimePickerDialog)dialog).updateTime(0,30);
      }
      break;
    case PHOTO_DIALOG_ID:
      // this is the dialog that we are maintaining: the photo dialog
      utility.updatePhotoDialog(dialog,selectedPhotoPosition,R.id.photos,
				diveUtility.getSavedSignature(R.id.buddy_signature),
				diveUtility.getSavedSignature(R.id.owsi_dm_signature));
      break;
    }
  }

    //
    // Utilities for computing and displaying values
    // 
  
  private void updateCumulativeO2Exposure() {

    // test validity of time out
    int timeOut=diveUtility.getTimeField(R.id.time_out);
    // Recomputes the cumulative O2 exposure for the 24 hours up to this dive's time out. If time
    // out, date or exposure is unset, the method returns and the cumulative field keeps its old
    // value.
    if (timeOut<0)
      return;

    // now, do something similar for date, which is the usual reference time
    Date diveDate=utility.parseDate(R.id.date);
    if (diveDate==null)
      return;
    // Converts the date to whole minutes since the epoch, e.g. 86,400,000 ms is 1440 minutes.
    // Dates before 1970 come out negative and are rejected.
    int dateInMinutes=(int)(diveDate.getTime()/60000L);
    if (dateInMinutes<0)
      return;
    
    // check the exposure O2 field
    int exposureO2=diveUtility.getTimeField(R.id.exposure_O2);
    if (exposureO2<0)
      return;

    // and time out is (re-)measured from the date reference
    timeOut+=dateInMinutes;
      
    // now open the DB
    SCUBALogDBAdapter diveDB=new SCUBALogDBAdapter(this);
    diveDB.open();
      
    int dateColumn,timeInColumn,timeOutColumn,
      exposureO2Column,cumulativeO2Column;
    int cumulativeO2;
    Cursor windowCursor;

    // fetch all of the dives
    windowCursor=diveDB.fetchAllDives();
      
    // Saved rows are placed on the same minute scale as timeOut by date - time_in + time_out. The
    // scan walks rows in cursor order and stops at the first row ending no more than 1440 minutes
    // before timeOut, or at the last row.
    if (windowCursor!=null&&windowCursor.moveToFirst()) {
      dateColumn=windowCursor.getColumnIndex("date");
      timeInColumn=windowCursor.getColumnIndex("time_in");
      timeOutColumn=windowCursor.getColumnIndex("time_out");
      exposureO2Column=windowCursor.getColumnIndex("exposure_O2");
      cumulativeO2Column=windowCursor.getColumnIndex("cumulative_exposure_O2");
	
      // Move forward until we reach a dive that ended within one day
      // (1440 minutes) of this dive's time out, or the end of the table
      while (timeOut-(windowCursor.getInt(dateColumn)     // plus dt
		      -windowCursor.getInt(timeInColumn)  // minus ti
		      +windowCursor.getInt(timeOutColumn) // plus to
		      )>1440&&
	     !windowCursor.isLast()) { // end of the table
	// If no row lies inside the window, the cursor rests on the last row, and that row's stored
	// cumulative value is still the starting point.
	windowCursor.moveToNext();
      }

      // If that position is the dive itself, its own exposure is the
      // cumulative exposure
      if (diveUtility.getPrefixedDiveNumber(R.id.dive_number)==windowCursor.getInt(windowCursor.getColumnIndex("dive_number"))) {
	// When the window starts at the dive being edited, only the exposure in the field counts, not
	// the value stored with that row.
	cumulativeO2=exposureO2;
      }
      else {
	// start from the cumulative exposure stored with that dive
	cumulativeO2=windowCursor.getInt(cumulativeO2Column);
	
	// add the exposures of the following dives that ended before this
	// dive's time out
	while (windowCursor.moveToNext()&&
	       windowCursor.getInt(dateColumn)-
	       windowCursor.getInt(timeInColumn)+
	       windowCursor.getInt(timeOutColumn)<timeOut) {
	  // The strict < keeps a row ending exactly at timeOut, such as this dive's own saved copy,
	  // from being added on top of exposureO2 below.
	  cumulativeO2+=windowCursor.getInt(exposureO2Column);
	}
	// and this dive's own exposure
	cumulativeO2+=exposureO2;
      }
    }
    else {
      // no saved dives, so only this dive's exposure counts
      cumulativeO2=exposureO2;
    }
    if (windowCursor!=null) windowCursor.close();
    diveDB.close();
    utility.setIntField(R.id.cumulative_exposure_O2,cumulativeO2);
  }

  /**
   * Combines two time fields into a third: result = end + startMultiplier * start, in minutes.
   * With -1 it is a difference, e.g. time in 23:50 (1430) to time out 00:20 (20) gives 20 - 1430 =
   * -1410, wrapped to 30. With 1 it is a sum. When either input is unset (negative), it returns -1
   * and leaves the target field untouched.
   */
  private int testAndSetTime(int startTimeId,int endTimeId,int setDifferenceTimeId,
			     int startMultiplier,boolean longFormat) {
    int startMinutes=diveUtility.getTimeField(startTimeId);
    int endMinutes=diveUtility.getTimeField(endTimeId);
    int resultMinutes;
    if (startMinutes>=0&&endMinutes>=0) {
      // Only a negative result is wrapped, and only by one day, so a difference is taken to span
      // less than 24 hours. Sums are written as computed.
      resultMinutes=endMinutes+startMultiplier*startMinutes;
      // wrap around midnight
      if (resultMinutes<0)
	resultMinutes+=1440;
      // the cumulative dive time adds to its current value
      if (setDifferenceTimeId==R.id.cumulative_dive_time)
	resultMinutes+=diveUtility.getTimeField(R.id.cumulative_dive_time);
      utility.setTimeField(setDifferenceTimeId,resultMinutes,longFormat);
    }
    else {
      resultMinutes=-1;
    }
    return resultMinutes;
  }

  private void makeLatLongEditable() {
    EditText latitudeField=(EditText)findViewById(R.id.latitude);
    latitudeField.setHintTextColor(0xFF808080);
    EditText longitudeField=(EditText)findViewById(R.id.longitude);
    longitudeField.setHintTextColor(0xFF808080);
  }

  public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public void onItemSelected(AdapterView<?> parent,View view,int pos,long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
  }
}
