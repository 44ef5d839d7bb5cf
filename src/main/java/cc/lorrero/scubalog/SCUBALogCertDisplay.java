/*
 * Activity that shows one certification record. SCUBALogCertUtilities fills the layout from the
 * Intent. Tapping a Gallery photo opens a lazily built photo dialog. The options menu launches
 * edit, copy or help activities, or hands a delete request back to the caller. Double taps near
 * the left or right edge step to the neighbouring certification number. The photo dialog depends
 * on shared state: selectedPhotoPosition must be set before showDialog(), onPrepareDialog() and
 * the previous/next buttons read it, and photoDialogURI holds the URI of the shown photo for the
 * gallery-app handoff.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

public class SCUBALogCertDisplay extends Activity {

  private SCUBALogUtilities utility;
  private SCUBALogCertUtilities certificationUtility;
  private GestureDetector gestureDetector;
  private AlertDialog photoDialog;
  private Uri photoDialogURI;
  /**
   * Index into the photo Gallery's adapter for the photo the dialog shows.
   */
  private int selectedPhotoPosition;
  /**
   * Managed-dialog id passed to showDialog() and matched in onCreateDialog() and
   * onPrepareDialog().
   */
  private final static int PHOTO_DIALOG_ID = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme( SCUBALogGlobals.globalTheme);

    setContentView(R.layout.certification_display);
    // Must run after setContentView(), since it looks up the Gallery in the inflated layout.
    setClickListeners();

    int tabContext = SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY;
    photoDialog = null;  // We lazy-allocate this one
    utility = new SCUBALogUtilities( this, getIntent());
    certificationUtility = new SCUBALogCertUtilities( this,
                                                      utility,
                                                      getIntent());
    certificationUtility.setInitialValues( tabContext, getIntent(), false);
  }

  @Override
  public void onConfigurationChanged( Configuration newConfig) {
    // No layout reload happens here, so the current views and photo state stay as they are.
    super.onConfigurationChanged( newConfig);
    // We do nothing here.
  }

  private void setClickListeners() {
    Gallery g = (Gallery)findViewById(R.id.certification_photos);
    // Tapping an item gives haptic feedback and opens the photo dialog at that adapter position.
    g.setAdapter(new SCUBALogPhotosAdapter( this));
    g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        SCUBALogCertDisplay.this.showImageDialog(position);
      }
    });
    // Only onDoubleTap is overridden; events reach the detector through dispatchTouchEvent().
    gestureDetector = new GestureDetector( new MyGestureDetector());
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.certification_display_menu, menu);
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent i;
    boolean result = true;
    switch (item.getItemId())
      {
      case R.id.CertificationEditItem:
        i = new Intent();
        i.setClassName( "cc.lorrero.scubalog",
                        "cc.lorrero.scubalog.SCUBALogCertEdit");
        // The record number is passed only when positive; with 0 or less the editor gets no number
        // extra.
        if ( certificationUtility.getDBCertificationNumber() > 0 ) {
          i.putExtra( "cc.lorrero.scubalog.db_certification_number",
                      certificationUtility.getDBCertificationNumber());
        }
	      // This request code routes the editor's result to the EDIT branch of onActivityResult(),
	      // which reloads the display.
	      startActivityForResult( i, SCUBALogGlobals.ACTIVITY_CERTIFICATION_EDIT);
        break;
      case R.id.CertificationCopyItem:
        i = new Intent();
        i.setClassName( "cc.lorrero.scubalog",
                        "cc.lorrero.scubalog.SCUBALogCertEdit");
        // A copy is an edit of record 0 seeded from the current record; the result arrives under
        // ACTIVITY_CERTIFICATION_ADD.
        i.putExtra( "cc.lorrero.scubalog.db_certification_number", 0);
	      i.putExtra( "cc.lorrero.scubalog.copy_certification_number",
                    certificationUtility.getDBCertificationNumber());
	      startActivityForResult( i, SCUBALogGlobals.ACTIVITY_CERTIFICATION_ADD);
        break;
      case R.id.CertificationDeleteItem:
        // Rather than modifying the database ourselves, we defer to the calling program
        i = new Intent();
        i.putExtra( "cc.lorrero.scubalog.delete_certification_number",
                    certificationUtility.getDBCertificationNumber());
        // The caller reads delete_certification_number from this result and does the deletion;
        // finish() hands control back to it.
        setResult( Activity.RESULT_OK, i);
        finish();
        break;
      case R.id.CertificationHelpItem:
        i = new Intent();
        i.setClassName( "cc.lorrero.scubalog",
                        "cc.lorrero.scubalog.SCUBALogHelp");
        // Help opens on the HELP_DIVER topic and is started without expecting a result.
        i.putExtra("cc.lorrero.scubalog.helpfor", SCUBALogHelp.HELP_DIVER);
        startActivity(i);
        break;
      default:
        // Unknown items fall through to the superclass, whose answer becomes the return value.
        result = super.onOptionsItemSelected(item);
      }
    return result;
  }

  /**
   * Dispatches clicks by view id; ids not listed are ignored.
   */
  public void myClickHandler( View view) {
    // it's one of our IDs that has been clicked
    Intent i;
    switch ( view.getId() ) {
    case R.id.certification_card_image:
      i = new Intent();
      i.setClassName( "cc.lorrero.scubalog",
                      "cc.lorrero.scubalog.SCUBALogCertCard");
      // The clicked view is the card ImageView itself, and its drawable is cast to BitmapDrawable
      // to get the Bitmap sent as a Parcelable extra.
      ImageView iv = (ImageView)view.findViewById(R.id.certification_card_image);
      BitmapDrawable drawable = (BitmapDrawable)iv.getDrawable();
      Bitmap image = drawable.getBitmap();
      i.putExtra( "cc.lorrero.scubalog.image_bitmap", image);
      startActivity( i);
      break;
    case R.id.certification_dive_shop:
    case R.id.certification_instructor:
      // Dive shop and instructor share one branch; the clicked field's text is handed to
      // viewContact().
      utility.viewContact( view, utility.getTextField(view.getId() ) );
      break;
    case R.id.the_photo:
      // photoDialogURI was set by the last updatePhotoDialog() call, so this opens the photo
      // currently in the dialog.
      utility.showImageUriInGalleryApp( photoDialogURI);
      break;
    case R.id.photo_previous:
      // The position moves back one and the same dialog is refreshed; the returned URI replaces
      // photoDialogURI so a later tap on the photo opens the new image.
      selectedPhotoPosition--;
      photoDialogURI =
        utility.updatePhotoDialog( photoDialog,
                                   selectedPhotoPosition,
                                   R.id.certification_photos,
                                   null,
                                   null);
      break;
    case R.id.photo_OK:
      // After dismissing, the dialog's content is cleared and the URI dropped, so no stale photo
      // remains for the next open.
      photoDialog.dismiss();
      utility.clearPhotoDialog( photoDialog, selectedPhotoPosition);
      photoDialogURI = null;
      break;
    case R.id.photo_next:
      selectedPhotoPosition++;
      photoDialogURI =
        utility.updatePhotoDialog( photoDialog,
                                   selectedPhotoPosition,
                                   R.id.certification_photos,
                                   null,
                                   null);
      break;
    default:
      break;
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The superclass dispatch runs first so child views still get every event; the method then
    // returns the gesture detector's answer instead.
    super.dispatchTouchEvent(ev);
    return gestureDetector.onTouchEvent(ev);
  }


  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent ev) {
      boolean result = false;
      int displayWidth = utility.getDisplayWidth();
      // Only the outer quarters react. With a width of 800, taps past x=600 go forward, taps below
      // x=200 go back, and the middle returns false.
      if (ev.getX() > displayWidth * 0.75) {
        // People might expect double-tapping on the right side of the activity
        // the the page to move to the next certification in the order displayed
        // in the list, so we do that even though the naming is messed up
        if ( certificationUtility.setInitialValuesForCertificationNumber(
                       SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY,
                       certificationUtility.getDBCertificationNumber() + 1)) {
          // The stored number advances only after the next record loads, so on failure it still
          // names the record on screen.
          certificationUtility.setDBCertificationNumber(
                       certificationUtility.getDBCertificationNumber() + 1);
        } else {
          utility.makeToast("This is the last certification", Toast.LENGTH_SHORT);
        }
        result = true;
      } else if (ev.getX() < displayWidth * 0.25) {
        // Double-tapping on the left side of the activity moves to the
        // previous certification
        if ( certificationUtility.setInitialValuesForCertificationNumber(
                        SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY,
                        certificationUtility.getDBCertificationNumber() - 1)) {
          // Same rule as the forward case: the number is decremented only when the previous record
          // loaded.
          certificationUtility.setDBCertificationNumber(
                        certificationUtility.getDBCertificationNumber() - 1);
        } else {
          utility.makeToast("This is the first certification", Toast.LENGTH_SHORT);
        }
        result = true;
      }
      return result;
    }
  }


  /**
   * 
   * showImageDialog() sets up and displays a dialog for the user to look at the picture
   * in a larger form.
   * 
   * We use Managed Dialogs.
   */
  private void showImageDialog( int position) {
    // The dialog is built once and reused on later taps.
    if ( photoDialog == null ) {
      photoDialog = utility.buildPhotoDialog(SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY);
    }
    selectedPhotoPosition = position;
    // showDialog() calls onCreateDialog() only the first time for this id, but calls
    // onPrepareDialog() on every show; selectedPhotoPosition is therefore set just above.
    showDialog( PHOTO_DIALOG_ID);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case PHOTO_DIALOG_ID:
      // Returns the prebuilt dialog; unknown ids get null.
      dialog = photoDialog;
      break;
    default:
      dialog = null;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id,  dialog);
    switch (id) {
    case PHOTO_DIALOG_ID:
      // This refresh runs on every show, so reopening from another Gallery item displays that
      // photo and updates photoDialogURI.
      photoDialogURI =
        utility.updatePhotoDialog( dialog,
                                   selectedPhotoPosition,
                                   R.id.certification_photos,
                                   null,
                                   null);
      break;
    default:
      break;
    }
  }

  // Called when the edit or copy activity returns
  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent i) {
    super.onActivityResult( requestCode, resultCode, i);
    // The request codes match those passed to startActivityForResult() in onOptionsItemSelected().
    switch ( requestCode) {
      
    case SCUBALogGlobals.ACTIVITY_CERTIFICATION_EDIT:
      if ( resultCode == RESULT_OK ) {
        // Results other than RESULT_OK leave the display unchanged; on success it reloads from the
        // returned Intent.
        certificationUtility.setInitialValues( SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY, i, false);
      }
      break;
      
    case SCUBALogGlobals.ACTIVITY_CERTIFICATION_ADD:
      if ( resultCode == RESULT_OK ) {
        // A new certification was created
        SCUBALogGlobals.numberOfCertifications++;
	      // The display then reloads from the returned Intent, so it shows the newly created
	      // record.
	      certificationUtility.setInitialValues( SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY, i, false);
      }
      break;
    }
  }
}
