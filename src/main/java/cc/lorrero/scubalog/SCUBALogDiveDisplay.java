package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.Toast;

/**
 * Display a dive.
 *
 */
public class SCUBALogDiveDisplay extends Activity {
    private SCUBALogUtilities utility;
    private SCUBALogDiveUtilities diveUtility;
    private static final int PHOTO_DIALOG_ID = 1;
    private AlertDialog photoDialog;
    private int selectedPhotoPosition;
    private Uri photoDialogURI;

    // variables for supporting double taps through dives
    private GestureDetector gestureDetector;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, or the inflated views will not use it.
        setTheme(SCUBALogGlobals.globalTheme);
        setContentView(R.layout.dive_display);
        setClickListeners();
        // The dialog is built lazily on the first image tap and then reused.
        photoDialog = null;

        // initialize utilities and load the dive to display
        utility = new SCUBALogUtilities(this, getIntent());
        diveUtility = new SCUBALogDiveUtilities(this, utility, getIntent());
        // finish() does not stop the rest of onCreate, so nothing after this check may depend on a
        // dive being loaded.
        boolean success = diveUtility.setInitialValues(SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY, getIntent(), false);
        if (!success) {
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration screenConfig) {
        super.onConfigurationChanged(screenConfig);
    }

    /**
     * Set the OnItemClickListener for the displayed photos.
     */
    private void setClickListeners () {
        Gallery gallery = (Gallery) findViewById(R.id.photos);
        gallery.setAdapter(new SCUBALogPhotosAdapter(this));

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                showImageDialog(position);
            }
        });

        // Create this before any touch arrives, because dispatchTouchEvent uses it for every
        // event.
        gestureDetector = new GestureDetector(new MyGestureDetector());

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dive_display_menu, menu);

        // the upload option is not offered
        menu.findItem(R.id.UploadItem).setVisible(false);
        
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.HelpItem:
            Intent helpIntent = new Intent();
            helpIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogHelp");
            helpIntent.putExtra("cc.lorrero.scubalog.helpfor", SCUBALogHelp.HELP_DIVE);
            startActivity(helpIntent);
            break;
        case R.id.EditItem:
            Intent editIntent = new Intent();
            editIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveEdit");

            // when positive, the dive editor loads the saved dive with that number,
            // otherwise the dive is passed as a parcel
            int diveNumber = diveUtility.getDBDiveNumber();
            if (diveNumber > 0) {
                editIntent.putExtra("cc.lorrero.scubalog.db_dive_number", diveNumber);
            }
            else {  // pass the dive to edit as a parcel
                editIntent.putExtra("cc.lorrero.scubalog.dive_parcel", diveUtility.makeDiveParcel());
            }
            startActivityForResult(editIntent, SCUBALogGlobals.ACTIVITY_DIVE_EDIT);
            break;
        case R.id.CopyItem:
            Intent copyIntent = new Intent();
            copyIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveEdit");
            // Number 0 tells the editor this is a new dive. The parcel only seeds its fields, so
            // saving adds a dive instead of overwriting this one.
            copyIntent.putExtra("cc.lorrero.scubalog.db_dive_number", 0);
            copyIntent.putExtra("cc.lorrero.scubalog.dive_parcel", diveUtility.makeDiveParcel());
            startActivityForResult(copyIntent, SCUBALogGlobals.ACTIVITY_DIVE_ADD);
            break;
        case R.id.AddSiteItem:
            Intent addSiteIntent = new Intent();
            addSiteIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteEdit");
            addSiteIntent.putExtra("cc.lorrero.scubalog.db_site_number", 0);
            addSiteIntent.putExtra("cc.lorrero.scubalog.selected_dive_for_site", diveUtility.makeDiveParcel());
            startActivity(addSiteIntent);
            break;
        case R.id.DeleteItem:
            Intent deleteIntent = new Intent();
            // This activity does not delete anything. The caller receives RESULT_OK with this dive
            // number and does the delete.
            deleteIntent.putExtra("cc.lorrero.scubalog.delete_dive_number", diveUtility.getDBDiveNumber());
            setResult(Activity.RESULT_OK, deleteIntent);
            finish();
            break;
        case R.id.SendWebPageItem: // send the dive
            diveUtility.sendDive(diveUtility.makeDiveParcel());
            break;
        case R.id.UploadItem: // upload the dive
            diveUtility.uploadDive(diveUtility.makeDiveParcel());
            break;
        default:
            handled =  super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * OnClickListener for this Activity.
     *
     * @param view is the view where the click event occurred.
     */
    public void myClickHandler(View view) {
        switch (view.getId()) {

        case R.id.site:
            // show viewing the site
            Intent siteDisplayIntent = new Intent();
            siteDisplayIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteDisplay");
            siteDisplayIntent.putExtra("cc.lorrero.scubalog.display_site_name", utility.getTextField(R.id.site));
            startActivity(siteDisplayIntent);
            break;

            // map the dive
        case R.id.map:
            // show a map of the dive if possible
            int prefixedDiveNumber = diveUtility.getPrefixedDiveNumber(R.id.dive_number);
            utility.mapDivesOrSites(view,
                                    "dive_number", "location", "date", "latitude", "longitude",
                                    prefixedDiveNumber, 
                                    null, null, null);
            break;

            // view the contact for the dive shop, buddy or OWSI/DM
        case R.id.dive_shop:
        case R.id.buddy:
        case R.id.owsi_dm:
            utility.viewContact(view, utility.getTextField(view.getId()));
            break;

            // these buttons show the signature drawn on them
        case R.id.buddy_signature:
        case R.id.owsi_dm_signature:
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Signature buttons are passed as their negated view id, so any negative position
            // means a signature and any position of zero or more is a gallery photo. This relies
            // on Android resource ids being positive.
            showImageDialog(-view.getId());
            break;

            // display the currently displayed image in a user selected image gallery
        case R.id.the_photo:
            // launch a view image intent for the current file when the photo is clicked
            utility.showImageUriInGalleryApp(photoDialogURI);
            break;

            // previous icon: show previous photo and update dialog to match
        case R.id.photo_previous:
            selectedPhotoPosition--;
            // Keep the URI returned here, so tapping the photo opens the image that is currently
            // shown.
            photoDialogURI = utility.updatePhotoDialog(photoDialog, selectedPhotoPosition, R.id.photos, null, null);
            break;

            // OK button: finish with the image
        case R.id.photo_OK:
            photoDialog.dismiss();
            utility.clearPhotoDialog(photoDialog, selectedPhotoPosition);
            // Undo the negation to find the signature button, and refresh its background from the
            // saved signature so it matches what the dialog showed.
            if (selectedPhotoPosition < 0) {
                // a negative position is the id of a signature button; refresh its image
                Button pictureButton = (Button) findViewById(-selectedPhotoPosition);
                switch (-selectedPhotoPosition) {
                case R.id.buddy_signature:
                    pictureButton.setBackgroundDrawable(new BitmapDrawable(getResources(), diveUtility.getSavedSignature(R.id.buddy_signature)));
                    break;
                    
                case R.id.owsi_dm_signature:
                    pictureButton.setBackgroundDrawable(new BitmapDrawable(getResources(), diveUtility.getSavedSignature(R.id.owsi_dm_signature)));
                    break;
                    
                default:
                    break;
                }
            }

            // Clear the URI so a later tap on the photo cannot reopen the image that was just
            // closed.
            photoDialogURI = null;
            break;

            // share icon: share this photo along with the text of the dive
        case R.id.photo_delete:
            utility.sharePhotoAndText(selectedPhotoPosition, R.id.photos,
                                      "SCUBA Log - dive photo", diveUtility.makeDiveDescription());
            break;

            // next button: show next photo and update dialog to match
        case R.id.photo_next:
            selectedPhotoPosition++;
            photoDialogURI = utility.updatePhotoDialog(photoDialog, selectedPhotoPosition, R.id.photos, null, null);
            break;

        } // end of switch on view
    }  // end of myClickHandler

    //
    // code to provide double tap support for activity to move through dives 
    //
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // TouchEvent dispatcher.
        super.dispatchTouchEvent(event);
        // Every event still reaches the views through super, so gallery and button clicks keep
        // working. The activity's return value comes only from the gesture detector.
        return gestureDetector.onTouchEvent(event);
    }
  
    /**
     * Custom gesture detection.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	/**
    	 * Detect double taps at either the left or right side of the activity and present
    	 * the previous or next dive.
         * {@inheritDoc}
    	 */
    	@Override
    	public boolean onDoubleTap(MotionEvent event) {
    		boolean handled = false;
    		int displayWidth = utility.getDisplayWidth();
            // The row of orderedDiveNumbers is the current dive number minus firstDiveNumber. For
            // example, with firstDiveNumber 5, dive 7 uses row 2. A dive passed as a parcel, or one
            // outside the listed range, has no row and so no neighbours.
            int row = diveUtility.getDBDiveNumber() - SCUBALogGlobals.firstDiveNumber;
            boolean listed = SCUBALogGlobals.orderedDiveNumbers != null && row >= 0 && row < SCUBALogGlobals.orderedDiveNumbers.length;
    		// touched right side of the screen so move forward through the dives
    		if (event.getX() > 0.75*displayWidth) {
                // Column 1 holds the next dive and column 0 the previous one, and a value of 0 or
                // less means there is none.
                int next = listed ? SCUBALogGlobals.orderedDiveNumbers[row][1] : 0;
                // The current dive number changes only after the neighbour loads, so a failed load
                // leaves the display and the number in step.
                if (next > 0 && diveUtility.setInitialValuesFromDBForDiveNumber(SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY, next)) {
                    diveUtility.setDBDiveNumber(next);
                }
                else {
                    utility.makeToast("This is the last dive", Toast.LENGTH_SHORT);
                }
	    		handled = true;    			
    		}
    		// touched left side of the screen so move backward through the dives
    		else {
    			if (event.getX() < 0.25*displayWidth) {
	                int previous = listed ? SCUBALogGlobals.orderedDiveNumbers[row][0] : 0;
	                if (previous > 0 && diveUtility.setInitialValuesFromDBForDiveNumber(SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY, previous)) {
	                    diveUtility.setDBDiveNumber(previous);
	                }
	                else {
	                    utility.makeToast("This is the first dive", Toast.LENGTH_SHORT);
	                }
    				handled = true;
    			}
    		}
    		return handled;
    	}
    } // end of MyGestureDetector

    /**
     * Show a dialog with the image in it.
     *
     * This dialog provides options for browsing the images and sharing them along with this dive.
     * 
     * @param position the position of the attachment, or the negated id of the signature button, to show
     */
    private void showImageDialog(int position) {
        // Build the dialog once, because showDialog caches whatever onCreateDialog returns for
        // PHOTO_DIALOG_ID.
        if (photoDialog == null) {
            photoDialog = utility.buildPhotoDialog(SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY);
        }
        selectedPhotoPosition = position;
        showDialog(PHOTO_DIALOG_ID);
    } // end of showImageDialog

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;

        switch(id) {
        case (PHOTO_DIALOG_ID): 
            dialog = photoDialog;
            break;

        default:
            dialog = null;   
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case(PHOTO_DIALOG_ID):
            // This runs each time the dialog is shown, so it reflects the latest
            // selectedPhotoPosition. The saved signatures are passed so that a negative position
            // can show one.
            photoDialogURI = utility.updatePhotoDialog(dialog, selectedPhotoPosition, R.id.photos,
                                                       diveUtility.getSavedSignature(R.id.buddy_signature),
                                                       diveUtility.getSavedSignature(R.id.owsi_dm_signature));
            break;
        default:
            break;
        }
    } // end of onPrepareDialog

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) { 
        super.onActivityResult(requestCode, resultCode, returnIntent); 

        switch(requestCode) { 
        case SCUBALogGlobals.ACTIVITY_DIVE_EDIT:
            // if the dive was edited, reload it for display
            if (resultCode == RESULT_OK) { 
                // The editor returns the saved dive in its result intent, and the display is
                // reloaded from it.
                diveUtility.setInitialValues(SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY, returnIntent, false);
            }
            break;
        case SCUBALogGlobals.ACTIVITY_DIVE_ADD:
            // if a copy of the dive was saved, finish this activity
            if (resultCode == RESULT_OK) { 
                // Once the copy is saved, this activity closes and does not keep showing the
                // original dive.
                finish();
            }
            break;
        }
    }
    
} // end of SCUBALogDiveDisplay
