/*
 * Displays one dive site read-only, with a photo gallery, an options menu and double-tap
 * navigation between sites. siteUtility loads the site from the launching intent and holds its
 * database number, which menu actions pass on either as that number or as a parcel of the whole
 * site. Tapping a gallery photo opens one shared photo dialog that the previous and next buttons
 * step through by position. Results from the edit and copy screens either reload the display or
 * close it, and a delete request is handed back to the caller rather than carried out here.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.Toast;

public class SCUBALogSiteDisplay extends Activity {

	private SCUBALogUtilities		utility;
	private SCUBALogSiteUtilities	siteUtility;
	private GestureDetector			gestureDetector;
	private AlertDialog				photoDialog;
	/**
	 * Gallery position of the photo shown in the dialog; previous and next change it by one and
	 * pass the new value to updatePhotoDialog.
	 */
	private int						selectedPhotoPosition;
	/**
	 * Uri currently shown in the dialog, as returned by updatePhotoDialog; tapping the photo opens
	 * it in the gallery app and OK resets it to null.
	 */
	private Uri						photoDialogURI;

	private static final int		PHOTO_DIALOG_ID	= 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(SCUBALogGlobals.globalTheme);
		setContentView(R.layout.site_display);

		setClickListeners();
		photoDialog = null;

		utility = new SCUBALogUtilities(this, getIntent());
		siteUtility = new SCUBALogSiteUtilities(this, utility, getIntent());

		// If no site can be set up from the intent, the activity closes at once.
		if (!siteUtility.setInitialValues(SCUBALogGlobals.ACTIVITY_SITE_DISPLAY, getIntent(), false)) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// =============================================================
	private void setClickListeners() {
		Gallery gallery = (Gallery) findViewById(R.id.site_photos);
		gallery.setAdapter(new SCUBALogPhotosAdapter(this));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				showImageDialog(position);
			}
		});

		// The detector is fed every touch by dispatchTouchEvent below.
		gestureDetector = new GestureDetector(new MyGestureDetector());
	}

	// =============================================================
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
		inflater.inflate(R.menu.site_display_menu, menu);
		menu.findItem(R.id.SiteUploadItem).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent nextIntent;
		boolean retval = true;
		switch (item.getItemId()) {
			case R.id.SiteEditItem:
				nextIntent = new Intent();
				nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteEdit");
				if (siteUtility.getDBSiteNumber() > 0) // If site is in the DB then just pass the number
					nextIntent.putExtra("cc.lorrero.scubalog.db_site_number", siteUtility.getDBSiteNumber());
				else
					// External site, so pass the whole deal over
					nextIntent.putExtra("cc.lorrero.scubalog.site_parcel", siteUtility.makeSiteParcel());
				// ACTIVITY_SITE_EDIT: on RESULT_OK, onActivityResult reloads this display from the
				// returned intent.
				startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_SITE_EDIT);
			break;
			case R.id.SiteDeleteItem:
				nextIntent = new Intent();
				// Deletion is left to the calling activity: the site number goes back with
				// RESULT_OK and this screen closes.
				nextIntent.putExtra("cc.lorrero.scubalog.delete_site_number", siteUtility.getDBSiteNumber());
				setResult(RESULT_OK, nextIntent);
				finish();
			break;
			case R.id.SiteCopyItem:
				nextIntent = new Intent();
				nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteEdit");
				nextIntent.putExtra("cc.lorrero.scubalog.db_site_number", 0);
				// Unlike Edit, Copy always sends both a zero site number and the full parcel,
				// whatever getDBSiteNumber returns.
				nextIntent.putExtra("cc.lorrero.scubalog.site_parcel", siteUtility.makeSiteParcel());
				// ACTIVITY_SITE_ADD: when the copy returns RESULT_OK, this display closes too.
				startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_SITE_ADD);
			break;
			case R.id.SiteSendWebPageItem:
				siteUtility.sendSite(siteUtility.makeSiteParcel());
			break;
			case R.id.SiteUploadItem:
				siteUtility.uploadSite(siteUtility.makeSiteParcel());
			break;
			case R.id.AddDiveItem:
				nextIntent = new Intent();
				nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveEdit");
				nextIntent.putExtra("cc.lorrero.scubalog.db_dive_number", 0);
				nextIntent.putExtra("cc.lorrero.scubalog.selected_site_for_dive", siteUtility.makeSiteParcel());
				// Started without a request code, so nothing comes back to onActivityResult when
				// it closes.
				startActivity(nextIntent);
			break;
			case R.id.SiteHelpItem:
				nextIntent = new Intent();
				nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogHelp");
				nextIntent.putExtra("cc.lorrero.scubalog.helpfor", SCUBALogHelp.HELP_SITE);
				startActivity(nextIntent);
			break;
			default:
				// Unhandled items fall through to the platform's default handling.
				retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	// =============================================================
	// manage clicks by tapping
	// =============================================================
	public void myClickHandler(View view) {
		switch (view.getId()) {
			case R.id.site_dive_shop:
				// The text shown in the shop field is what viewContact receives.
				utility.viewContact(view, utility.getTextField(view.getId()));
			break;
			case R.id.site_map:
				// Passes column-name strings and this site's number to mapDivesOrSites, with the
				// three trailing arguments null.
				utility.mapDivesOrSites(view, "site_number", "site_location",
						"site_name", "site_latitude", "site_longitude",
						siteUtility.getSiteNumber(), null, null, null);
			break;
			case R.id.photo_previous:
				// Steps back one photo and refreshes the already built dialog; the returned Uri
				// becomes the one a tap on the photo opens.
				selectedPhotoPosition--;
				photoDialogURI = utility.updatePhotoDialog(photoDialog, selectedPhotoPosition, R.id.site_photos, null, null);
			break;
			case R.id.photo_next:
				selectedPhotoPosition++;
				photoDialogURI = utility.updatePhotoDialog(photoDialog, selectedPhotoPosition, R.id.site_photos, null, null);
			break;
			case R.id.the_photo:
				utility.showImageUriInGalleryApp(photoDialogURI);
			break;
			case R.id.photo_delete:
				utility.sharePhotoAndText(selectedPhotoPosition, R.id.site_photos, "SCUBA Log - site photo", siteUtility.makeSiteDescription());
			break;
			case R.id.photo_OK:
				// Dismiss first, then clear the dialog content and drop the Uri so the old photo
				// cannot be reopened by a later tap.
				photoDialog.dismiss();
				utility.clearPhotoDialog(photoDialog, selectedPhotoPosition);
				photoDialogURI = null;
			break;
		}
	}

	// =============================================================
	// Handle the double-tap gestures for moving between sites
	// =============================================================
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the views first; the return value then comes only from the gesture
		// detector, so events it does not consume report false even if a view handled them.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		// Double tap is the only one for now

		@Override
		public boolean onDoubleTap(MotionEvent ev) {
			int screenWidth = utility.getDisplayWidth();
			boolean retval = true;
			// Only the outer quarters act: with a 480-pixel width, x > 360 moves to the next site
			// and x < 120 to the previous, while 120 to 360 returns false.
			if (ev.getX() > screenWidth * .75) {
				// The stored number is advanced only after the load succeeds, so when no such site
				// exists the display and number stay as they were.
				if (siteUtility.setInitialValuesFromDBForSiteNumber(SCUBALogGlobals.ACTIVITY_SITE_DISPLAY, siteUtility.getDBSiteNumber() + 1)) {
					siteUtility.setDBSiteNumber(siteUtility.getDBSiteNumber() + 1);
				} else {
					utility.makeToast("This is the last site", Toast.LENGTH_SHORT);
				}
			} else if (ev.getX() < screenWidth * .25) {
				if (siteUtility.setInitialValuesFromDBForSiteNumber(SCUBALogGlobals.ACTIVITY_SITE_DISPLAY, siteUtility.getDBSiteNumber() - 1)) {
					siteUtility.setDBSiteNumber(siteUtility.getDBSiteNumber() - 1);
				} else {
					utility.makeToast("This is the first site", Toast.LENGTH_SHORT);
				}
			} else {
				retval = false;
			}
			return retval;
		}
	}

	// ==============================================================================================================
	// Code to handle the photo dialog
	// ==============================================================================================================

	private void showImageDialog(final int imageIndex) {
		// Built once and reused; later taps only change the selected position.
		if (photoDialog == null) {
			photoDialog = utility.buildPhotoDialog(SCUBALogGlobals.ACTIVITY_SITE_DISPLAY);
		}
		selectedPhotoPosition = imageIndex;
		// showDialog calls onCreateDialog the first time for this id, then onPrepareDialog on
		// every show, which fills in the selected photo.
		showDialog(PHOTO_DIALOG_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case PHOTO_DIALOG_ID:
				// Hands over the prebuilt dialog; any other id yields null.
				dialog = photoDialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case PHOTO_DIALOG_ID:
				// Refreshed on each show so the dialog reflects the most recently tapped position.
				photoDialogURI = utility.updatePhotoDialog(dialog, selectedPhotoPosition, R.id.site_photos, null, null);
			break;
		}
	}

	// ==============================================================================================================
	// this is the code to manage returned intents
	// ==============================================================================================================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case SCUBALogGlobals.ACTIVITY_SITE_ADD: // finishing after a copy
				if (resultCode == RESULT_OK) {
					finish(); // finish on return
				}
			break;
			case SCUBALogGlobals.ACTIVITY_SITE_EDIT: // after returning from an edit
				if (resultCode == RESULT_OK) {
					// Reloads from the returned intent rather than the launching one; unlike
					// onCreate, a false result here does not close the screen.
					siteUtility.setInitialValues(SCUBALogGlobals.ACTIVITY_SITE_DISPLAY, intent, false);
				}
			break;
		}
	}

}
