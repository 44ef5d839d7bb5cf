/*
 * Gathers the helper routines one activity uses to read and write its form fields, convert units,
 * parse and format dates, times and latitude/longitude, and handle photos, signatures, contacts,
 * maps and sharing. Most instance methods find views through the activity given to the
 * constructor, while the static helpers work only with the activity passed to them. Dates go
 * through one shared static SimpleDateFormat pinned to UTC. initializeStaticUtilities builds it
 * and refreshes its pattern from SCUBALogGlobals, and formatDate builds it on first use. Photos
 * come back from picker or camera intents to the calling activity, then pass through the media
 * store and SCUBALogDBAdapter into a gallery's SCUBALogPhotosAdapter. Camera saves run on a
 * background task, and its toasts reach the UI thread through makeToast.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import biz.source_code.base64Coder.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

// Utility functions shared by the activities: dates, times, photos, contacts and form fields

public class SCUBALogUtilities
{
	
	/**
	 * Activity whose views, resources, content resolver and intent launching the instance methods
	 * work through. It is set once in the constructor, so create one helper per activity so that
	 * view ids resolve in that activity's layout.
	 */
	private Activity theActivity;


	public SCUBALogUtilities(Activity mainActivity, Intent fromIntent)
	{
		theActivity = mainActivity;
	}

	/**
	 * Shared by every instance and by the static formatDate. It is null until
	 * initializeStaticUtilities first runs. After that only its pattern is ever replaced, and its
	 * UTC zone and lenient setting stay as set.
	 */
	private static SimpleDateFormat dateFormat = null;
	/**
	 * The formatter is created only once, but the pattern from SCUBALogGlobals is applied again on
	 * every call. Calling this again after the date format setting changes updates all later
	 * parsing and formatting. applyLocalizedPattern reads the pattern using the locale's own
	 * pattern letters.
	 */
	public static void initializeStaticUtilities(Activity initializingActivity)
	{
		if (dateFormat == null) {
			// use UTC timezone to match DB dates
			dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
			// With UTC, a value stored as minutes since the epoch formats to the same calendar day
			// whatever the phone's time zone. In a local zone west of UTC, a midnight value would
			// show as the previous day.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Lenient parsing rolls out-of-range fields over instead of failing. For example, day
			// 32 of a month moves into the next month.
			dateFormat.setLenient(true);
		}

		dateFormat.applyLocalizedPattern(SCUBALogGlobals.getDateFormat(initializingActivity));
	}

	/**
	 * Reads the default display's current metrics on each call, so the width matches the
	 * orientation at the moment of the call.
	 */
	public int getDisplayWidth()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		theActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	// A general function that maps either all dives or all sites. It only maps sites or dives with
	// valid latitude and longitude

	public void mapDivesOrSites(View view, String largeIconFieldName, String titleFieldName, String snippetFieldName,
			String latitudeFieldName, String longitudeFieldName, int largeIconDiveOrSiteNumber, double[] largeLatLongs,
			String largeTitle, String largeSnippet)
	{
		// view may be null when this is called from code rather than from a click. In that case
		// there is no haptic feedback.
		if (view != null) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		// Set up the cursor to get all the information about dates or places
		// that might be used in the activity

		SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
		diveDB.open();
		Cursor diveOrSiteCursor;
		// The icon field name picks the table: dive_number reads every dive and site_number every
		// site. Any other name logs the problem and returns without starting a map.
		if (largeIconFieldName.equals("dive_number"))
			diveOrSiteCursor = diveDB.fetchAllDives();
		else if (largeIconFieldName.equals("site_number"))
			diveOrSiteCursor = diveDB.fetchAllSites();
		else {
			Log.i("ERROR", "Can't call mapDiveSite without saying which");
			return;
		}

		if (diveOrSiteCursor != null) {

			// The activity manages the cursor while it is read. Below, it is handed back with
			// stopManagingCursor before the explicit close, so the activity does not later requery
			// or close it again.
			theActivity.startManagingCursor(diveOrSiteCursor);

			// Arrays of title/snippets and latitudes and longitudes
			ArrayList<String> datesAndSites = new ArrayList<String>();
			// datesAndSites holds two strings per mapped row, title then snippet. latsAndLongs
			// holds two ints per row, latitude then longitude. Map entry i therefore uses titles
			// 2i and 2i+1 and coordinates 2i and 2i+1.
			ArrayList<Integer> latsAndLongs = new ArrayList<Integer>();

			// Index into datesAndSites of the title of the entry drawn with the large icon. It is
			// always even when set, and -1 means no entry has been chosen yet.
			int largeIconArrayIndex = -1;

			// Get offsets for each column in the cursor table

			int largeIconIndex = diveOrSiteCursor.getColumnIndex(largeIconFieldName);
			int titleIndex = diveOrSiteCursor.getColumnIndex(titleFieldName);
			int snippetIndex = diveOrSiteCursor.getColumnIndex(snippetFieldName);
			int latitudeIndex = diveOrSiteCursor.getColumnIndex(latitudeFieldName);
			int longitudeIndex = diveOrSiteCursor.getColumnIndex(longitudeFieldName);

			float latitude;
			float longitude;

			// Load up the arrays

			if (diveOrSiteCursor.moveToFirst()) {

				do {
					latitude = diveOrSiteCursor.getFloat(latitudeIndex);
					longitude = diveOrSiteCursor.getFloat(longitudeIndex);
					// Rows whose coordinates fall outside ±90 latitude or ±180 longitude are left
					// out entirely, so both lists keep their pairing.
					if (validLatLong(latitude, longitude)) {
						// The index is taken before the title is appended, so it points at the
						// title. For example, with two rows already added the size is 4, so the
						// index is 4.
						if (diveOrSiteCursor.getInt(largeIconIndex) == largeIconDiveOrSiteNumber)
							largeIconArrayIndex = datesAndSites.size();
						datesAndSites.add(diveOrSiteCursor.getString(titleIndex));
						// A snippet column whose name contains "date" holds minutes since the
						// epoch and is turned into text by formatDate. Any other snippet column is
						// used as it stands.
						if (snippetFieldName.contains("date"))
							datesAndSites.add(formatDate(theActivity, diveOrSiteCursor.getLong(snippetIndex)));
						else
							datesAndSites.add(diveOrSiteCursor.getString(snippetIndex));
						// Coordinates travel as integers in millionths of a degree, truncated
						// toward zero. For example, 10.5 becomes 10500000 and -10.5 becomes
						// -10500000.
						latsAndLongs.add((int) (latitude * 1E6));
						latsAndLongs.add((int) (longitude * 1E6));
					}
				} while (diveOrSiteCursor.moveToNext());
			}

			// Add the large icon's own entry if it was not among the mapped dives or sites

			if (largeIconArrayIndex == -1 && largeLatLongs != null) {
				// The large icon's own entry goes at the end, so its index is the current size.
				// This keeps the title-then-snippet pairing and the even index.
				largeIconArrayIndex = datesAndSites.size();
				datesAndSites.add(largeTitle);
				datesAndSites.add(largeSnippet);
				latsAndLongs.add((int) (largeLatLongs[0] * 1E6));
				latsAndLongs.add((int) (largeLatLongs[1] * 1E6));
			}

			// create and define the intent to be started

			Intent nextIntent = null;

			// An empty list means there is nothing to map. No intent is built, and a toast is
			// shown after cleanup instead.
			if (!datesAndSites.isEmpty()) {

				nextIntent = new Intent();
				nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogMaps");
				nextIntent.putStringArrayListExtra("cc.lorrero.scubalog.titlesnippets", datesAndSites);
				nextIntent.putIntegerArrayListExtra("cc.lorrero.scubalog.latlongs", latsAndLongs);
				// The map activity receives -1 here when no entry should get the large icon.
				nextIntent.putExtra("cc.lorrero.scubalog.large_flag_index", largeIconArrayIndex);
			}

			// Clean up
			theActivity.stopManagingCursor(diveOrSiteCursor);
			// The cursor and database are closed before the map starts, so the map works only from
			// the values copied into the intent.
			diveOrSiteCursor.close();
			diveDB.close();

			if (nextIntent != null)
				theActivity.startActivity(nextIntent);
			else
				makeToast("No dives/sites to map", Toast.LENGTH_LONG);
		}
	}

	// Select or take a photo; the result comes back to the activity

	public void selectPhoto(int activityCode, View view)
	{
		// Unlike mapDivesOrSites, view must not be null here. The picked image comes back to
		// theActivity's onActivityResult under activityCode.
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		theActivity.startActivityForResult(galleryIntent, activityCode);
	}


	public void takePhoto(int activityCode, View view)
	{
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its image to the fixed file named in SCUBALogGlobals. The save methods
		// below read and then delete that same file, so the order is: takePhoto, wait for the
		// result, then call saveCameraFileToMediaAndGallery or saveCameraFileToMediaAndBitmapView.
		cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SCUBALogGlobals.cameraFileName)));
		theActivity.startActivityForResult(cameraIntent, activityCode);
	}


	// Draw a signature using another activity

	public void getDrawingAndSave(int activityCode, boolean landscape, View view)
	{
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		Intent drawActivity = new Intent();
		drawActivity.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDraw");
		// Without landscape, no orientation extra is sent and the drawing activity keeps its own
		// setting.
		if (landscape)
			drawActivity.putExtra("cc.lorrero.draw.orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		drawActivity.putExtra("cc.lorrero.draw.compress", true);
		drawActivity.putExtra("cc.lorrero.draw.need_controls", true);
		// Stroke width and padding come from integer resources, so the signature's look is tuned
		// there rather than in code.
		drawActivity.putExtra("cc.lorrero.draw.stroke_width", 
				theActivity.getResources().getInteger(R.integer.signature_stroke_width));
		drawActivity.putExtra("cc.lorrero.draw.bitmap_padding_x", 
				theActivity.getResources().getInteger(R.integer.signature_padding));
		drawActivity.putExtra("cc.lorrero.draw.bitmap_padding_y", 
				theActivity.getResources().getInteger(R.integer.signature_padding));
		theActivity.startActivityForResult(drawActivity, activityCode);
	}

	public Bitmap extractBitmapFromIntent(Intent intent, String key)
	{
		byte[] byteArray = intent.getByteArrayExtra(key);
		// Decodes the byte array extra stored under key. BitmapFactory returns null when the bytes
		// are not a decodable image.
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}

	public void saveCameraFileToMediaAndGallery(int addToGalleryID)
	{
		// -1 turns off the view target, so only the gallery gets the saved image.
		// saveCameraFileToMediaAndBitmapView does the reverse.
		new SaveCameraFileToMediaAndGallery(addToGalleryID, -1).execute();
	}

	public void saveCameraFileToMediaAndBitmapView(int viewID)
	{
		new SaveCameraFileToMediaAndGallery(-1, viewID).execute();
	}

	// Saves a bitmap to the android media database

	public Uri saveBitmapToMedia(Bitmap bitmapDrawing)
	{
		// The image title is the app name followed by the local time from getTimeString, so each
		// saved drawing gets its own title.
		final String bitmapURL = MediaStore.Images.Media.insertImage(theActivity.getContentResolver(), bitmapDrawing,
			theActivity.getString(R.string.app_name) + " " + getTimeString(), "Dive!");
		Uri theURI = null;
		// insertImage returns null when the store does not accept the image. The caller then gets
		// null back, after a toast.
		if (bitmapURL != null) {
			theURI = Uri.parse(bitmapURL);
			updateMediaStore(theURI);
		} else
			makeToast("Could not save image", Toast.LENGTH_LONG);
		return theURI;
	}

	// Saves a JPEG file to media

	public Uri saveJPEGToMedia(File jpegFile)
	{
		Uri theURI = null;
		try {
			// This overload inserts the file at the given path, with its name and description left
			// null. Errors are caught and turned into a toast and a null result.
			final String bitmapURL = MediaStore.Images.Media.insertImage(theActivity.getContentResolver(),
				jpegFile.getAbsolutePath(), null, null);
			if (bitmapURL != null) {
				theURI = Uri.parse(bitmapURL);
				updateMediaStore(theURI);
			} else
				makeToast("Could not save image", Toast.LENGTH_LONG);
		} catch (Exception e) { makeToast("Could not save image", Toast.LENGTH_LONG); }
		return theURI;
	}

	private void updateMediaStore(Uri mediaURI)
	{
		final ContentValues image = new ContentValues();
		// Stamps the new row with the current time in milliseconds and a JPEG MIME type, then asks
		// the media scanner to index it.
		image.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		theActivity.getContentResolver().update(mediaURI, image, null, null);
		runMediaScanner(theActivity, mediaURI);
	}

	// Contacts functions

	public void selectContact(int activityID)
	{
		// The chosen contact comes back to theActivity's onActivityResult under activityID.
		final Intent nextIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		theActivity.startActivityForResult(nextIntent, activityID);
	}

	public void viewContact(View view, String name)
	{
		// A null or empty name does nothing and gives no feedback.
		if (name != null && name.length() > 0) {

			if (view != null)
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			// The lookup is by display name through findContactURI, so a partial match may open a
			// contact whose name differs from the one typed.
			Uri contactURI = findContactURI(name);
			if (contactURI != null) {
				Intent nextIntent = new Intent(Intent.ACTION_VIEW, contactURI);
				theActivity.startActivity(nextIntent);
			} else
				makeToast("No contact named \"" + name + "\"", Toast.LENGTH_SHORT);
		}
	}

	private Cursor getContacts()
	{
		String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.LOOKUP_KEY };

		// Only contacts in visible groups are read, sorted by display name with locale collation.
		// managedQuery ties the cursor to the activity, which is why findContactURI stops managing
		// it before closing it.
		return theActivity.managedQuery(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1",
				null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	public Uri findContactURI(String name)
	{
		// contactURI holds the exact match and secondChoiceURI the first partial match. The
		// partial match is used only when no exact one turns up.
		Uri contactURI = null, secondChoiceURI = null;
		String key, displayName;

		Cursor contactsCursor = getContacts();

		if (contactsCursor != null && contactsCursor.moveToFirst()) {
			final int nameIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

			// A name with no space counts as one word. Such a word can then be found inside a
			// longer contact name, so "Reef" can match the contact "Reef Diver".
			boolean lastNameOnly = name.indexOf(' ') == -1;

			do {
				displayName = contactsCursor.getString(nameIndex);

				// Take the first exact match, or else the first partial match: a single-word
				// name inside the contact name, or a single-word contact name inside the name
				if (displayName != null) {
					// Case-insensitive equality is the only exact test, and it ends the scan at
					// once.
					if (displayName.equalsIgnoreCase(name)) {
						key = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
						contactURI = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
					} else if (secondChoiceURI == null &&
							((lastNameOnly && displayName.indexOf(name) >= 0) ||
									(displayName.indexOf(' ') == -1 && name.indexOf(displayName) >= 0))) {
						// Partial tests are case-sensitive. Either the one-word name appears
						// inside the contact's name, or a one-word contact name appears inside the
						// given name. Only the first such row is kept.
						key = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
						secondChoiceURI = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
					}
				}
				// Stops at the first exact match or at the end of the cursor.
				if (contactURI != null || !contactsCursor.moveToNext())
					break;
			} while (true);
		}
		theActivity.stopManagingCursor(contactsCursor);
		contactsCursor.close();

		// An exact match wins over an earlier partial one. For example, with a partial match at
		// row 2 and an exact match at row 5, row 5's URI is returned.
		if (contactURI == null && secondChoiceURI != null)
			contactURI = secondChoiceURI;

		return contactURI;
	}

	// Creates a new contact with just a name, then shows it

	public void addContact(String name)
	{

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// The first operation creates a raw contact with no account. The second inserts its
		// structured name and links to the first through a back reference to the result of
		// operation 0.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue("account_type", null)
				.withValue("account_name", null).build());

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference("raw_contact_id", 0)
				.withValue("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
				.build());

		try {
			// Both inserts go through one applyBatch. After success, the contact is shown by
			// looking it up again by display name.
			theActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			viewContact(null, name);
		} catch (Exception e) {
			makeToast("Cannot create a new contact for your buddy", Toast.LENGTH_LONG);
		}

	}

	public AlertDialog buildPhotoDialog(int forActivity)
	{
		// Set up the image dialog

		LayoutInflater factory = (LayoutInflater) theActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every caller uses the same image_dialog layout, and it is then trimmed or relabelled for
		// the calling activity.
		View photo = factory.inflate(R.layout.image_dialog, (ViewGroup) theActivity.findViewById(R.id.photo_dialog_root));
		
		// On the certification display the delete button is removed, so later lookups of
		// photo_delete in this dialog return null. updatePhotoDialog checks for that.
		if (forActivity == SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY)
		{
			// No delete button on the certification display
			LinearLayout photoLayout = (LinearLayout) photo.findViewById(R.id.photo_dialog_buttons);
			Button deleteButton = (Button) photo.findViewById(R.id.photo_delete);
			photoLayout.removeView(deleteButton);
		}
		
		// Dive and site displays keep the button but label it Share. Their activities decide what
		// the button does.
		if (forActivity == SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY || forActivity == SCUBALogGlobals.ACTIVITY_SITE_DISPLAY)
			((Button) photo.findViewById(R.id.photo_delete)).setText("Share");
	
		AlertDialog.Builder imageDialogBuilder = new AlertDialog.Builder(theActivity);
		imageDialogBuilder.setView(photo);
		return imageDialogBuilder.create();
	}


	/**
	 * A non-negative position indexes the gallery. A negative position carries a signature view
	 * id, negated; for example, -R.id.buddy_signature shows savedBuddySignature. Returns the URI
	 * of the gallery photo shown, or null for a signature.
	 */
	public Uri updatePhotoDialog(Dialog dialog, int selectedPhotoPosition, int galleryID, Bitmap savedBuddySignature, Bitmap savedOWSIDMSignature)
	{
		View dialogView = dialog.findViewById(R.id.photo_dialog_root);
		ImageView imageView = (ImageView) dialogView.findViewById(R.id.the_photo);

		// The image view is cleared before new content is set. For a gallery position,
		// clearPhotoDialog also recycles the bitmap currently shown.
		clearPhotoDialog(dialog, selectedPhotoPosition);

		// The delete/share button is hidden for the signatures

		Uri imageURI = null;
		LinearLayout photoLayout = (LinearLayout) dialogView.findViewById(R.id.photo_dialog_buttons);
		Button deleteShareButton = (Button) photoLayout.findViewById(R.id.photo_delete);
		
		if (selectedPhotoPosition >= 0) {
		
			// Set up a bitmap added to the gallery

			final Gallery gallery = (Gallery) theActivity.findViewById(galleryID);
			final SCUBALogPhotosAdapter imageAdapter = (SCUBALogPhotosAdapter) gallery.getAdapter();

			if (deleteShareButton != null)
				deleteShareButton.setVisibility(View.VISIBLE);

			imageURI = imageAdapter.getURI(selectedPhotoPosition);
			// A copy stored in the app database is preferred. The media store file is the
			// fallback. A URI whose file is gone only produces a toast and leaves the view empty.
			Bitmap imageBitmap = getImageFromDB(theActivity, imageURI);
			if (imageBitmap != null)
				imageView.setImageBitmap(imageBitmap);
			else if (imageExistsInMediaStore(theActivity, imageURI)) {
				// Runs garbage collection before loading the full image. An exception while
				// loading is reported by a toast instead of escaping.
				System.gc();
				try { imageView.setImageURI(imageURI); }
				catch (Exception e) { makeToast("Cannot display that image now (your phone might not have enough memory)", Toast.LENGTH_LONG); }

			} else {
				makeToast("That photo has disappeared, and cannot be displayed", Toast.LENGTH_LONG);
			}

			// Previous shows only after the first photo and Next only before the last one. For
			// example, position 0 of 3 shows only Next, and position 2 shows only Previous.
			if (selectedPhotoPosition > 0)
				((Button) dialogView.findViewById(R.id.photo_previous)).setVisibility(View.VISIBLE);
			else
				((Button) dialogView.findViewById(R.id.photo_previous)).setVisibility(View.INVISIBLE);

			if (selectedPhotoPosition < imageAdapter.getCount() - 1)
				((Button) dialogView.findViewById(R.id.photo_next)).setVisibility(View.VISIBLE);
			else
				((Button) dialogView.findViewById(R.id.photo_next)).setVisibility(View.INVISIBLE);
			
		} else {

			((Button) dialogView.findViewById(R.id.photo_previous)).setVisibility(View.INVISIBLE);
			((Button) dialogView.findViewById(R.id.photo_next)).setVisibility(View.INVISIBLE);
			if (deleteShareButton != null)
				deleteShareButton.setVisibility(View.GONE);

			// Set up one of the signatures
			switch (-selectedPhotoPosition) {

			// Negating the position gives back the view id. An id matching neither case leaves the
			// view cleared.
			case R.id.buddy_signature:
				imageView.setImageDrawable(new BitmapDrawable(theActivity.getResources(), savedBuddySignature));
				break;
			case R.id.owsi_dm_signature:
				imageView.setImageDrawable(new BitmapDrawable(theActivity.getResources(), savedOWSIDMSignature));
				break;
			}
		}
		
		return imageURI;
	}


	public void clearPhotoDialog(Dialog dialog, int selectedPhotoPosition)
	{
		View dialogView = dialog.findViewById(R.id.photo_dialog_root);
		ImageView imageView = (ImageView) dialogView.findViewById(R.id.the_photo);
		// Recycle the last bitmap if possible
		if (selectedPhotoPosition >= 0) {
			// Only gallery positions recycle. Signature bitmaps are passed in by the caller and
			// must stay usable, so negative positions skip this.
			BitmapDrawable b = (BitmapDrawable) imageView.getDrawable();
			if (b != null) {
				Bitmap bm = b.getBitmap();
				if (bm != null)
					bm.recycle();
			}
		}
		
		// Both setters are called so the view drops any URI and any drawable. The gc call pushes
		// memory to be released before the next image loads.
		imageView.setImageURI(null);
		imageView.setImageBitmap(null);
		System.gc();
	}
	
	public void showImageUriInGalleryApp(Uri imageURI)
	{
		// The image must still exist on disk at the DATA path the media store gives for it.
		// Otherwise a toast says it cannot be shown.
		if ((imageURI != null)&& imageExistsInMediaStore(theActivity, imageURI)) {
			final Intent galleryIntent = new Intent();
			galleryIntent.setAction(android.content.Intent.ACTION_VIEW);
			galleryIntent.setDataAndType(imageURI, "image/*");
			theActivity.startActivity(galleryIntent);
		} else
			makeToast("That picture is not available in the gallery app.", Toast.LENGTH_LONG);
	}


	// Handles all the code for adding an image to the photo gallery, optionally
	// saving it to the database. Returns the resulting count of the gallery,
	// negated if no image was added

	public int addImageToGallery(Uri selectedURI, int galleryId, boolean saveToDB)
	{

		// A null URI skips the database write. A failed write still adds the image to the gallery,
		// after the error toast.
		if (saveToDB && selectedURI != null) {
			SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(this.theActivity);
			diveDB.open();
			if (!diveDB.addPhoto(this, selectedURI))
				makeToast("ERROR: Could not add photo to DB", Toast.LENGTH_LONG);
			diveDB.close();
		}


		// Add the image to the gallery

		final Gallery gallery = (Gallery) theActivity.findViewById(galleryId);
		final SCUBALogPhotosAdapter imageAdapter = (SCUBALogPhotosAdapter) gallery.getAdapter();
		int count;
		
		if (selectedURI != null) {
			imageAdapter.addImageToAdapter(selectedURI);
			imageAdapter.notifyDataSetChanged();
			// After adding, the result is the new count; for example, 3 when a third image is
			// added. With a null URI nothing is added and the count comes back negated, so 2
			// images give -2. An empty gallery with a null URI gives 0.
			count = imageAdapter.getCount();
		}
		else count = -imageAdapter.getCount();
		
		return count;
	}

	// Removes all images from the gallery

	public void clearImagesFromGallery(int galleryId)
	{
		final Gallery gallery = (Gallery) theActivity.findViewById(galleryId);
		final SCUBALogPhotosAdapter imageAdapter = (SCUBALogPhotosAdapter) gallery.getAdapter();
		// Only the adapter is emptied. Photo rows in the database are left as they are.
		imageAdapter.clearImagesFromAdapter();
		imageAdapter.notifyDataSetChanged();
	}

	// Removes an image from the view gallery. Pass in the position in the
	// gallery and the gallery ID. Returns the size of the resulting gallery

	public int removeImageFromGallery(int position, int galleryId, boolean deleteFromDB)
	{
		final Gallery gallery = (Gallery) theActivity.findViewById(galleryId);
		final SCUBALogPhotosAdapter imageAdapter = (SCUBALogPhotosAdapter) gallery.getAdapter();

		// Remove the photo reference in the database

		if (deleteFromDB) {
			SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(this.theActivity);
			diveDB.open();
			// The URI is read while the entry is still at this position. Removing the adapter
			// entry first would shift the list and delete the next photo's row.
			if (!diveDB.deletePhoto(imageAdapter.getURI(position)))
				makeToast("ERROR: Could not delete photo from DB", Toast.LENGTH_LONG);
			diveDB.close();
		}

		imageAdapter.removeImageFromAdapter(position);
		imageAdapter.notifyDataSetChanged();
		// Returns the count after removal; for example, 2 when one of 3 is removed.
		return imageAdapter.getCount();
	}


	public Vector<Uri> getGalleryURIs(int galleryId)
	{
		final Gallery gallery = (Gallery) theActivity.findViewById(galleryId);
		final SCUBALogPhotosAdapter imageAdapter = (SCUBALogPhotosAdapter) gallery.getAdapter();
		return imageAdapter.getURIs();
	}

	// Not for gallery photos

	public void setScaledBitmapView(Uri mediaStoreURI, int viewID)
	{
		// Decodes the image at half size and shrinks it to the screen height. A null URI, as from
		// a failed camera save, ends in the toast.
		Bitmap scaledImageBitmap = createScaledBitmapFromURI(theActivity, this, mediaStoreURI);
		if (scaledImageBitmap != null) {
			ImageView bitmapView = (ImageView) theActivity.findViewById(viewID);
			bitmapView.setImageBitmap(scaledImageBitmap);
			System.gc();
		} else {
			makeToast("Sorry, that image is unavailable", Toast.LENGTH_LONG);
		}
	}

	public static Bitmap createScaledBitmapFromURI(Activity theActivity, SCUBALogUtilities utility, Uri imageURI)
	{
		Bitmap imageBitmap;

		try {
			imageBitmap = utility.myGetBitmap(imageURI);

			if (imageBitmap != null) {
				// The decoded width is compared against the display height. Images no wider than
				// that are kept as decoded.
				int screenHeight = theActivity.getWindowManager().getDefaultDisplay().getHeight();
				int imageBitmapWidth = imageBitmap.getWidth();

				// Shrink images wider than the screen height
				if (imageBitmapWidth > screenHeight) {
					int imageBitmapHeight = imageBitmap.getHeight();
					int scaledImageBitmapWidth = screenHeight;
					// Keeps the aspect ratio with integer arithmetic. For example, a 1632x1224
					// decode on an 800-pixel-high screen becomes 800 wide and 1224*800/1632 = 600
					// high.
					int scaledImageBitmapHeight = imageBitmapHeight * scaledImageBitmapWidth  / imageBitmapWidth;

					Bitmap scaledImageBitmap = Bitmap.createScaledBitmap(imageBitmap, scaledImageBitmapWidth, scaledImageBitmapHeight, false);
					// The full decode is recycled once the scaled copy exists, so only one large
					// bitmap is held afterwards.
					imageBitmap.recycle();
					imageBitmap = scaledImageBitmap;
					System.gc();
				}
			}
		} catch (Exception e) {
			// Any exception while decoding or scaling gives null, which callers treat as an
			// unavailable image.
			imageBitmap = null;
		}

		return imageBitmap;
	}

	// Decodes the image at half size to save memory

	private Bitmap myGetBitmap(Uri imageURI)
	{
		Bitmap imageBitmap = null;

		try {

			InputStream in = theActivity.getContentResolver().openInputStream(imageURI);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 halves each side. A 3264x2448 photo therefore decodes as
			// 1632x1224, a quarter of the pixels.
			options.inSampleSize = 2;

			imageBitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
		}

		catch (Exception e) {
		}

		// Any failure to open or decode, including a null URI, returns null.
		return imageBitmap;
	}


	// Sharing photos and text at dialog

	public void sharePhotoAndText(int selectedPhotoPosition, int galleryID, String subject, String text)
	{
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

		final Gallery gallery = (Gallery) theActivity.findViewById(galleryID);
		final SCUBALogPhotosAdapter imageAdapter = (SCUBALogPhotosAdapter) gallery.getAdapter();
		// selectedPhotoPosition must be a gallery position, not a negated signature id, because it
		// indexes the adapter directly.
		Uri photoUri = imageAdapter.getURI(selectedPhotoPosition);

		sharingIntent.setType("image/jpg");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
		theActivity.startActivity(Intent.createChooser(sharingIntent, "Choose ..."));
	}
	
	// send multiple WebPages attachments

	public void sendWebPages(ArrayList<Uri> emailAttachments, String subject, int forActivity)
	{
		Intent nextIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The subject gets the app name as a prefix. The chooser's result comes back to the
		// activity under forActivity.
		nextIntent.putExtra(Intent.EXTRA_SUBJECT, theActivity.getString(R.string.app_name) + " " + subject);
		nextIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, emailAttachments);
		nextIntent.setType("multipart/mixed");
		theActivity.startActivityForResult(Intent.createChooser(nextIntent, "Choose ..."), forActivity);
	}


	// Utilities for converting data between US (MEASURE_IMPERIAL) and metric (MEASURE_METRIC) units

	public double convertDepth(int fromMeasure, int toMeasure, double depth)
	{
		// Depth conversion uses 0.3048 m to the foot. For example, 100 ft becomes 30.48 m.
		// Other pairs, including equal units, return the depth unchanged.
		if (fromMeasure == SCUBALogGlobals.MEASURE_IMPERIAL && toMeasure == SCUBALogGlobals.MEASURE_METRIC)
			depth *= 0.3048;
		else if (fromMeasure == SCUBALogGlobals.MEASURE_METRIC && toMeasure == SCUBALogGlobals.MEASURE_IMPERIAL)
			depth /= 0.3048;
		return depth;
	}

	public double convertGasPressure(int fromMeasure, int toMeasure, double pressure)
	{
		// Going imperial to metric multiplies by 0.0689475728, and metric to imperial divides by
		// it. For example, 3000 becomes about 206.84. Equal or unmatched unit pairs return the
		// value unchanged.
		if (fromMeasure == SCUBALogGlobals.MEASURE_IMPERIAL && toMeasure == SCUBALogGlobals.MEASURE_METRIC)
			pressure *= .0689475728;
		else if (fromMeasure == SCUBALogGlobals.MEASURE_METRIC && toMeasure == SCUBALogGlobals.MEASURE_IMPERIAL)
			pressure /= .0689475728;
		return pressure;
	}

	// Functions for dealing with local dates and times.

	public boolean reformatDate(int viewId)
	{
		boolean done;

		// A field that cannot be parsed, including an empty one, is overwritten with the current
		// date and false is returned. A parsable field is rewritten in the formatter's own
		// pattern, so lenient input comes back in uniform form.
		Date date = parseDate(viewId);
		if (date != null) {
			setDateField(viewId, date);
			done = true;
		} else {
			Date now = new Date();
			setDateField(viewId, now);
			done = false;
		}

		return done;
	}

	public Date parseDate(int viewId)
	{
		Date date = null;

		String theDateString = getTextField(viewId);
		if (theDateString != null) {
			try {
				// Uses the shared UTC formatter, so initializeStaticUtilities or formatDate must
				// have set it up first. DateFormat.parse ignores text after a valid date, and a
				// parse failure leaves date null.
				date = dateFormat.parse(theDateString);
			} catch (ParseException e) {
			}
		}

		return date;
	}

	public void setDateField(int viewId, long minutes)
	{
		// minutes counts from the epoch. A negative value makes formatDate return null, which
		// clears the field.
		setTextField(viewId, formatDate(theActivity, minutes));
	}

	public void setDateField(int viewId, Date date)
	{
		setTextField(viewId, formatDate(theActivity, date));
	}

	// This function takes the name of an input field, parses it and then
	// reformats it to be uniform. If it can't be parsed, it is cleared

	public boolean reformatTime(int viewId, boolean longFormat)
	{
		boolean done;

		// Unlike reformatDate, a time that cannot be parsed clears the field. When it can be
		// parsed, 90 comes back as "01:30" in short form or "0 days, 1 hours, 30 mins" in long
		// form.
		int minutes = parseTime(viewId);
		if (minutes >= 0) {
			setTimeField(viewId, minutes, longFormat);
			done = true;
		} else {
			setTextField(viewId, null);
			done = false;
		}

		return done;
	}

	// Parses time in minutes. Accepts just minutes, "hours:minutes" or the
	// long format "D days, H hours, M mins". Returns -1 if it can't be parsed

	public int parseTime(int viewId)
	{
		int minutes = -1;

		String theTimeString = getTextField(viewId);
		if (theTimeString != null) {
			theTimeString = theTimeString.trim();
			// Plain digits are taken as minutes, so "95" gives 95.
			if (theTimeString.matches("^\\s*[0-9]+\\s*$"))
				minutes = Integer.parseInt(theTimeString);
			else if (theTimeString.matches("^\\s*[0-9]+:[0-9][0-9]\\s*$")) {
				int hours, mins;
				String[] hoursAndMinutes = theTimeString.split(":");
				hours = Integer.parseInt(hoursAndMinutes[0]);
				mins = Integer.parseInt(hoursAndMinutes[1]);
				minutes = mins + 60 * hours;
			} else if (theTimeString.matches("^\\s*[0-9]+ days, [0-9]+ hours, [0-9]+ mins\\s*$")) {
				int days, hours, mins;
				String[] daysAndHoursAndMinutes = theTimeString.split(", ");
				// Each part's number is the text before its first space.
				days = Integer.parseInt(daysAndHoursAndMinutes[0].substring(0, daysAndHoursAndMinutes[0].indexOf(' ')));
				hours = Integer.parseInt(daysAndHoursAndMinutes[1].substring(0, daysAndHoursAndMinutes[1].indexOf(' ')));
				mins = Integer.parseInt(daysAndHoursAndMinutes[2].substring(0, daysAndHoursAndMinutes[2].indexOf(' ')));
				minutes = mins + 60 * (hours + 24 * days);
			}
		}

		return minutes;
	}

	// This function sets up a formatted time field. A negative time clears it. longFormat selects days, hours and mins

	public boolean setTimeField(int viewId, int minutes, boolean longFormat)
	{
		boolean set;

		if (minutes >= 0) {
			setTextField(viewId, formatTime(minutes, longFormat));
			set = true;
		} else {
			setTextField(viewId, null);
			set = false;
		}

		return set;
	}

	public boolean setLatLongFields(int latitudeViewId, double latitude, int longitudeViewId, double longitude)
	{
		boolean complete;

		// Both fields are filled only when both values are valid. Otherwise both are blanked, so
		// the 181 marker from parseLatLong clears them.
		if (validLatLong(latitude, longitude)) {
			setTextField(latitudeViewId, formatLatLong(latitude));
			setTextField(longitudeViewId, formatLatLong(longitude));
			complete = true;
		} else {
			setTextField(latitudeViewId, "");
			setTextField(longitudeViewId, "");
			complete = false;
		}

		return complete;
	}

	public static String formatLatLong(double latLong)
	{
		String latLongString;

		// Total up seconds, minutes and degrees, get negation sign separate

		boolean negative;
		if (latLong < 0)
			negative = true;
		else
			negative = false;
		latLong = Math.abs(latLong);

		int degrees, minutes, seconds;
		// The value is truncated to whole seconds before being split. For example, 12.75 gives
		// 45900 seconds: 12 degrees, 2700 seconds left, then 45 minutes and 0 seconds.
		int totalSeconds = (int) (latLong * 3600);
		degrees = totalSeconds / 3600;
		totalSeconds = totalSeconds % 3600;
		// Decimal minutes. For 12.5125 it is (12.5125 - 12) * 60 =
		// 30.75, so format 1 prints "12° 30.750'".
		double decimalMinutes = (latLong - degrees) * 60;
		minutes = totalSeconds / 60;
		seconds = totalSeconds % 60;
		// The sign is printed before the degrees, also when they are 0. Minutes and seconds are
		// always non-negative.
		String signedDegrees = (negative ? "-" : "") + degrees;

		// The format comes from the global setting. An unknown value gives an empty string, which
		// setLatLongFields writes as a blank field.
		switch (SCUBALogGlobals.latLongFormat) {

		default:
			latLongString = "";
			break;

		case SCUBALogGlobals.LATLONG_FORMAT_DDD_MM_SS:
			// degrees, minutes and seconds
			latLongString = String.format(Locale.US, "%2s\u00b0 ", signedDegrees);
			latLongString += String.format(Locale.US, "%2d' ", minutes);
			latLongString += String.format(Locale.US, "%2d\"", seconds);
			break;

		case SCUBALogGlobals.LATLONG_FORMAT_DDD_MM_mmm:
			// degrees and decimal minutes
			latLongString = String.format(Locale.US, "%s\u00b0 ", signedDegrees);
			latLongString += String.format(Locale.US, "%.3f'", decimalMinutes);
			break;

		case SCUBALogGlobals.LATLONG_FORMAT_DDD_ddd:
			// decimal degrees
			latLongString = String.format(Locale.US, "%.3f\u00b0", negative ? -latLong : latLong);
			break;
		}

		return latLongString;
	}

	public void checkLatitudeField(int latitudeViewId)
	{
		// A blank field is allowed. Only text that fails to parse, and so reads as 181, or a value
		// outside ±90, gets the toast.
		if (getTextField(latitudeViewId) != null && !validLatitude(parseLatLong(latitudeViewId)))
			makeToast("Invalid latitude.", Toast.LENGTH_LONG);
	}

	public void checkLongitudeField(int longitudeViewId)
	{
		// Same rule as for latitude, with a range of ±180.
		if (getTextField(longitudeViewId) != null && !validLongitude(parseLatLong(longitudeViewId)))
			makeToast("Invalid longitude.", Toast.LENGTH_LONG);
	}
	
	public double[] getLatLongFields(int latitudeViewId, int longitudeViewId)
	{
		// Returns null unless both fields parse to valid values. A blank field reads as 181, so it
		// also gives null.
		double[] latLong = new double[2];
		
		latLong[0] = parseLatLong(latitudeViewId);
		latLong[1] = parseLatLong(longitudeViewId);

		if (!validLatLong(latLong[0], latLong[1]))
			latLong = null;
		
		return latLong;
	}

	// Handles parsing all various types. Returns an impossible (> 180) value if none are detected

	public double parseLatLong(int viewId)
	{
		// 181 lies outside both ranges, so it marks no usable value for blank or unparsable text.
		double latLong = 181.0;

		String latLongString = getTextField(viewId);

		if (latLongString != null) {

			// Make single spaces and make parsable

			latLongString = latLongString.trim();
			// Runs of spaces collapse to one, so splitting on a single space yields at most one
			// part per number.
			latLongString = latLongString.replaceAll("  *", " ");

			boolean positive = true;    // Handle minus sign properly
			// getTextField never returns blank text, so the first character always exists here.
			if (latLongString.charAt(0) == '-') {
				positive = false;
				latLongString = latLongString.substring(1);
			} else if (latLongString.charAt(0) == '+')
				latLongString = latLongString.substring(1);

			// Keep only digits, dots and spaces
			String parseableLatLongString = "";
			// Degree, minute and second marks and letters are dropped. For example, 12° 30' 45"
			// becomes "12 30 45".
			for (int index = 0; index < latLongString.length(); index++)
				if (latLongString.charAt(index) == '.' || latLongString.charAt(index) == ' ' ||
						Character.isDigit(latLongString.charAt(index)))
					parseableLatLongString += latLongString.charAt(index);
			latLongString = parseableLatLongString;

			String[] degreesMinutesSeconds = latLongString.split(" ");

			// One part is taken as decimal degrees, two parts add minutes, and three parts add
			// seconds. More than three parts give 181.
			if (degreesMinutesSeconds.length < 1 || degreesMinutesSeconds.length > 3)
				return 181.0;

			// Parse them

			try {
				latLong = Double.parseDouble(degreesMinutesSeconds[0]);
				if (degreesMinutesSeconds.length > 1)
					latLong += Double.parseDouble(degreesMinutesSeconds[1]) / 60.0;
				if (degreesMinutesSeconds.length > 2)
					latLong += Double.parseDouble(degreesMinutesSeconds[2]) / 3600.0;
			} catch (Exception e) {
				// A part that is not a number, such as "1.2.3", gives 181.
				return 181.0;
			}

			// The sign applies to the whole sum, so "-12 30" gives -12.5, not -11.5.
			if (!positive)
				latLong = -latLong;
		}

		return latLong;
	}

	// All in degrees

	public static boolean validLatLong(double latitude, double longitude)
	{
		// Both bounds are inclusive, so ±90 latitude and ±180 longitude count as valid.
		return (validLatitude(latitude) && validLongitude(longitude));
	}

	public static boolean validLatitude(double latitude)
	{
		return ((latitude <= 90.0 && latitude >= -90.0));
	}

	public static boolean validLongitude(double longitude)
	{
		return ((longitude <= 180.0 && longitude >= -180.0));
	}

	// Sets pressure group for a spinner or a text field. ' ' is the possible null character

	public void setPressureGroup(int viewId, char pressureGroup)
	{
		View pgView = theActivity.findViewById(viewId);

		// Spinner item 0 is the blank choice, and letters follow from 'A'. So 'A' selects item 1
		// and 'C' selects item 3.
		if (pgView instanceof Spinner) {

			// Set up the pressure group spinner

			if (pressureGroup == ' ')
				((Spinner) theActivity.findViewById(viewId)).setSelection(0);
			else
				((Spinner) theActivity.findViewById(viewId)).setSelection((pressureGroup - 'A') + 1, true);
		} else
			setTextField(viewId, Character.toString(pressureGroup));
	}

	public char getPressureGroup(int viewId)
	{
		char pressureGroup;
		String pgString;

		View pgView = theActivity.findViewById(viewId);
		if (pgView instanceof Spinner)
			pgString = ((Spinner) theActivity.findViewById(viewId)).getSelectedItem().toString();
		else
			pgString = getTextField(viewId);

		// An empty selection or blank text maps back to ' ', matching what setPressureGroup treats
		// as no group.
		if (pgString == null || pgString.length() <= 0)
			pressureGroup = ' ';
		else pressureGroup = pgString.charAt(0);

		return pressureGroup;
	}


	// Functions for dealing with text fields, spinners and radio buttons

	public void setIntField(int viewId, int integer)
	{
		setTextField(viewId, String.format("%d", integer));
	}

	public int parseIntField(int viewId)
	{
		// Text that cannot be parsed reads as 0, so a 0 result cannot be told apart from a real
		// zero.
		return parsePossibleInt(((TextView) theActivity.findViewById(viewId)).getText().toString());
	}

	public int parsePossibleInt(String intString)
	{
		int theInt = 0;
		try { theInt = Integer.parseInt(intString); }
		catch (Exception e) { }
		return theInt;
	}

	public void setDoubleField(int viewId, double theDouble)
	{
		// Shows two decimals, so 30.487 shows as 30.49. The decimal separator follows the default
		// locale.
		setTextField(viewId, String.format("%.2f", theDouble));
	}

	public double parseDoubleField(int viewId)
	{
		return parsePossibleDouble(((TextView) theActivity.findViewById(viewId)).getText().toString());
	}

	public double parsePossibleDouble(String doubleString)
	{
		double theDouble = 0;
		try {
			// A null or unparsable string leaves the default of 0.
			theDouble = Double.parseDouble(doubleString);
		} catch (Exception e) {
		}
		return theDouble;
	}

	// Put the right units in brackets after a label: 0 none, 1 imperial, 2 metric

	public void setOneMeasure(int measureIn, int labelId, String imperial, String metric)
	{
		String currentLabel;

		// Strip out any previous measure

		TextView label = (TextView) theActivity.findViewById(labelId);
		currentLabel = label.getText().toString();

		// Only the last " (" and what follows are cut off, so a label keeps a single unit suffix.
		// For example, "Depth (ft)" switched to metric with "m" becomes "Depth (m)".
		int spaceBracketIndex = currentLabel.lastIndexOf(" (");
		if (spaceBracketIndex >= 0)
			currentLabel = currentLabel.substring(0, spaceBracketIndex);

		// Any other measure value leaves the label as it was, old suffix included.
		switch (measureIn) {

		case SCUBALogGlobals.MEASURE_UNKNOWN:
			label.setText(currentLabel);
			break;

		case SCUBALogGlobals.MEASURE_IMPERIAL:
			label.setText(currentLabel + " (" + imperial + ")");
			break;

		case SCUBALogGlobals.MEASURE_METRIC:
			label.setText(currentLabel + " (" + metric + ")");
			break;
		}

	}

	public void setTextField(int viewId, String theString)
	{
		TextView theField = (TextView) theActivity.findViewById(viewId);
		if (theField == null)
			Log.i("SHIIIT", "ID " + viewId + " DOES NOT EXIST");
		// Text is trimmed before it is shown, and null clears the field.
		if (theString != null)
			theField.setText(theString.trim());
		else
			theField.setText("");
	}

	// Appends text to a field

	public void extendTextField(int viewId, String theString)
	{
		TextView theField = (TextView) theActivity.findViewById(viewId);
		if (theField == null)
			Log.i("SHIIIT", "ID " + viewId + " DOES NOT EXIST");
		if (theString != null) {
			String currentText = getTextField(viewId);
			// A null string appends nothing. A blank field counts as empty, so its whitespace is
			// dropped before appending.
			theField.setText((currentText != null ? currentText : "")  + theString);
		}
	}

	public String getTextField(int viewId)
	{
		TextView field = (TextView) theActivity.findViewById(viewId);
		// Empty or whitespace-only text comes back as null, never as a blank string, so callers
		// test only for null.
		if (field.getText() == null || field.getText().toString().matches("\\s*"))
			return null;
		else
			return field.getText().toString();
	}


	public void setRadioButton(int[] idList, int buttonNumber)
	{
		// Numbers start at 1 to match getRadioButton. 0 checks nothing and leaves the current
		// choice as it is.
		if (buttonNumber > 0) {
			RadioButton currentButton = (RadioButton) theActivity.findViewById(idList[buttonNumber - 1]);
			currentButton.setChecked(true);
		}
	}

	// Returns the number of the checked button, starting at 1 (0 if none)

	public int getRadioButton(int groupID, int[] idList)
	{
		RadioGroup theGroup = (RadioGroup) theActivity.findViewById(groupID);
		int checkedId = theGroup.getCheckedRadioButtonId();
		int buttonNumber = 0;
		// Scans idList in order, so when the second id is checked the result is 2. With none
		// checked the group reports -1, which matches no id and gives 0.
		for (int idNumber = 0; idNumber < idList.length; idNumber++)
			if (checkedId == idList[idNumber]) {
				buttonNumber = idNumber + 1;
				break;
			}
		return buttonNumber;
	}

	public void setDateHint(int viewID)
	{
		EditText dateField = (EditText) theActivity.findViewById(viewID);
		dateField.setHint(SCUBALogGlobals.getDateFormat(theActivity));
	}

	public void setLatLongHint(int viewID)
	{
		final EditText latLongField = (EditText) theActivity.findViewById(viewID);
		latLongField.setHint(SCUBALogGlobals.getLatLongFormat(theActivity));
		// Asks for a numeric keyboard for the field while leaving its text handling as it is.
		latLongField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public void showHelp(int helpFor)
	{
		final Intent nextIntent = new Intent();
		nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogHelp");
		nextIntent.putExtra("cc.lorrero.scubalog.helpfor", helpFor);
		theActivity.startActivity(nextIntent);
	}

	// Check to see if there's a limit on the number of dives saved and whether it has been reached

	public boolean reachedDivesSavedLimit()
	{
		// A negative limit means there is no limit. Otherwise the limit is reached when either the
		// saved count or the stored dive count meets it. For example, a limit of 10 with 10 dives
		// stored returns true even when numberOfDivesSaved is lower.
		return (SCUBALogGlobals.limitOnDivesSaved >= 0 &&
				(SCUBALogGlobals.numberOfDivesSaved >= SCUBALogGlobals.limitOnDivesSaved ||
				 SCUBALogGlobals.numberOfDives >= SCUBALogGlobals.limitOnDivesSaved));
	}

	// A long alert with optional market button

	public void limitAlert(final String messagePrefix)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
		builder.setMessage
		(messagePrefix + " Buy SCUBA Key to remove this message. It's cheap! Read the main help page for details.")
		.setPositiveButton("Go Buy!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				// Opens the store page through a market URI. If no app can handle it, the
				// exception becomes a toast instead of a crash.
				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cc.lorrero.scubakey"));
					theActivity.startActivity(intent);
				}
				catch (Exception e) {
					makeToast("The Android Market is unavailable", Toast.LENGTH_LONG);
				}
			}
		})
		.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// The limit message as a large centred toast, optionally ending the activity

	public void limitToast(final String messagePrefix, boolean endActivity)
	{
		Toast theToast = Toast.makeText(theActivity, messagePrefix + " " + "Buy SCUBA Key to remove this message. It's cheap! Read the main Help page for details." , Toast.LENGTH_LONG);
		LinearLayout linearLayout = (LinearLayout) theToast.getView();
		// Reaches into the toast's default view to enlarge the message. This relies on that view
		// being a LinearLayout whose first child is the message text.
		TextView messageTextView = (TextView) linearLayout.getChildAt(0);
		messageTextView.setTextSize(theActivity.getResources().getInteger(R.integer.limit_text_size));
		theToast.setGravity(Gravity.CENTER, 0, 0);
		theToast.show();
		// With endActivity, the activity finishes as soon as the toast is queued.
		if (endActivity) theActivity.finish();
	}


	public void notImplementedToast()
	{             
		makeToast("Not implemented yet", Toast.LENGTH_SHORT);
	}

	public void makeToast(final String theString, final int theDuration)
	{
		// Shown on the UI thread, so a background task such as SaveCameraFileToMediaAndGallery can toast
		theActivity.runOnUiThread(new Runnable() { public void run() {
			Toast theToast = Toast.makeText(theActivity, theString, theDuration);
			theToast.show();
		}});
	}

	public void generalAlert(String theMessage)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
		builder.setMessage(theMessage)
				.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/////////////////////////////////////////////////////////////////////////////////

	// Some static functions, mostly dealing with time and formatting. Dates always are
	// based on the UTC timezone, so as to not mess up the conversion algorithms

	public static String formatDate(Activity formattingActivity, long minutes)
	{
		String formattedDate;
		if (minutes >= 0) {
			// minutes is counted from the epoch
			final Date date = new Date(60 * minutes * 1000);
			formattedDate = formatDate(formattingActivity, date);
		} else
			formattedDate = null;
		return formattedDate;
	}

	public static String formatDate(Activity formattingActivity, Date date)
	{
		String formattedData;

		// Builds the formatter lazily when no activity has set it up yet, so static callers can
		// format before initializeStaticUtilities runs.
		if (dateFormat == null)
			initializeStaticUtilities(formattingActivity);

		if (date != null)
			formattedData = dateFormat.format(date);
		else
			formattedData = null;
		return formattedData;
	}

	public static String formatTime(int minutes, boolean longFormat)
	{
		String formattedTime;

		if (minutes >= 0) {

			// Splits into days, hours and minutes; for example, 1565 gives 1 day, 2 hours and 5
			// minutes. The short form shows only hours and minutes, so 1565 shows "02:05".
			int days = minutes / (24 * 60);
			int hours = (minutes % (24 * 60)) / 60;
			minutes = (minutes % (24 * 60)) % 60;
			if (!longFormat)
				formattedTime = String.format("%02d:%02d", hours, minutes);
			else
				formattedTime = String.format("%d days, %d hours, %d mins", days, hours, minutes);
		} else
			formattedTime = null;

		return formattedTime;
	}

	// Get the current time as a string, used in saved image titles

	private static String getTimeString()
	{
		final Time time = new Time();
		time.set(System.currentTimeMillis());
		// The time is taken in the local time zone, and %T gives hours:minutes:seconds.
		return time.format("%Y/%m/%d-%T");
	}

	// Convert a bitmap into a byte array at various levels of compression, small enough to fit in the database

	public static byte[] bitmapToByteArray(Bitmap theBitmap)
	{
		byte[] theByteArray;

		if (theBitmap != null) {
			// Quality starts at 100 and drops by 10 until the JPEG is at most 1000000 bytes or
			// quality reaches 10. For example, if 100 and 90 are too big but 80 fits, three
			// compressions run and the 80 result is returned. At quality 10 the result is returned
			// whatever its size.
			int quality = 110;
			do {
				quality -= 10;
				final ByteArrayOutputStream nextByteArrayStream = new ByteArrayOutputStream();
				theBitmap.compress(Bitmap.CompressFormat.JPEG, quality, nextByteArrayStream);    // Quality is 0 - 100
				theByteArray = nextByteArrayStream.toByteArray();
			} while (theByteArray.length > 1000000 && quality > 10);

		} else theByteArray = null;

		return theByteArray;
	}

	public static Bitmap byteArrayToBitmap(byte[] theByteArray)
	{
		Bitmap theBitmap;

		// A null or empty array gives null without calling the decoder.
		if (theByteArray != null && theByteArray.length > 0)
			theBitmap = BitmapFactory.decodeByteArray(theByteArray, 0, theByteArray.length);
		else theBitmap = null;

		return theBitmap;
	}
	
	public static byte[] imageToByteArray(Activity theActivity, String imageFileName)
	{
		byte[] theByteArray;
		File imageFile = new File(imageFileName);
		// The array is sized to the file's length before reading. Any exception gives a toast and
		// a null result.
		theByteArray = new byte[(int) imageFile.length()];
		try {
			FileInputStream imageInStream = new FileInputStream(imageFileName);
			imageInStream.read(theByteArray);
			imageInStream.close();
		} catch (Exception e) {
			SCUBALogUtilities.MakeToast(theActivity, "Cannnot save some photo byte array", Toast.LENGTH_SHORT);
			theByteArray = null;
		}
		return theByteArray;
	}

	// Make a string of image data that can be used directly in the src for
	// an html image reference. 

	public static String makeImageData(Uri imageURI, Activity theActivity, int diveNumber, int imageNumber, 
			boolean embedImages, ArrayList<Uri> emailAttachments)
	{
		String imageData = null;

		// Get a path to the file 
		
		String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.MIME_TYPE };
		// Three sources are tried in order: the media store file, if it has a path and is a JPEG;
		// then a bitmap loaded through the media store; then the copy in the app database. Each
		// later step runs only while imageData is still null.
		Cursor imageCursor = theActivity.managedQuery(imageURI, projection, null, null, null);
		if (imageCursor != null && imageCursor.moveToFirst()) {
			if (imageCursor.getString(0) != null && "image/jpeg".equals(imageCursor.getString(1))) {
				imageData = imageCursor.getString(0);
				// Embedding reads the file's bytes into a base64 data URI. If reading fails, the
				// file path itself stays as imageData. With neither embedding nor an attachment
				// list, the full path is returned.
				if (embedImages) {
					byte[] theByteArray = SCUBALogUtilities.imageToByteArray(theActivity, imageData);
					if (theByteArray != null)
						imageData = "data:image/jpeg;base64," + Base64Coder.encodeLines(theByteArray);
				} else if (emailAttachments != null) {
					// The media URI is added to the attachments only once, and only the file name
					// is returned; for example, a path ending in IMG_1.jpg gives IMG_1.jpg.
					if (!emailAttachments.contains(imageURI))
						emailAttachments.add(imageURI);
					imageData = new File(imageData).getName();					
				}
			}
		}

		if (imageData == null) {
			try {
				Bitmap photoBitmap = MediaStore.Images.Media.getBitmap(theActivity.getContentResolver(), imageURI);
				imageData = makeImageData(photoBitmap, 
						String.format("%03d_Photo_%03d.jpg", diveNumber, imageNumber), embedImages, emailAttachments);
				photoBitmap.recycle();
			} catch (Exception e) { }
		}

		if (imageData == null)
			imageData = makeImageData(getImageFromDB(theActivity, imageURI), 
					String.format("%03d_Photo_%03d.jpg", diveNumber, imageNumber), embedImages, emailAttachments);
		
		return imageData;
	}

	// Turns a bitmap into base64 image data, or into a JPEG file added to the email attachments

	public static String makeImageData(Bitmap imageBitmap, String fileName, boolean base64Encode, ArrayList<Uri> emailAttachments)
	{
		String imageData = null;
		if (imageBitmap != null) {
			// Base64 goes through bitmapToByteArray's size-limited JPEG. Otherwise the bitmap is
			// written at quality 100 to the temporary directory. When an attachment list is given,
			// the file's URI is added and only the file name is returned.
			if (base64Encode)
				imageData = makeImageData(bitmapToByteArray(imageBitmap), fileName, base64Encode, emailAttachments);
			else {
				imageData = saveImageToJPEG(fileName, imageBitmap);
				if (imageData != null && emailAttachments != null) {
					emailAttachments.add(Uri.fromFile(new File(imageData)));
					imageData = (new File(imageData)).getName();
				}
			}
		}
		return imageData;
	}

	public static String makeImageData(byte[] imageByteArray, String fileName, boolean base64Encode, ArrayList<Uri> emailAttachments)
	{
		String imageData = null;
		if (imageByteArray != null) {
			// Bytes are labelled JPEG when base64 encoded. Otherwise they are decoded and passed
			// to the bitmap overload, which saves a file. The two overloads call each other only
			// with the same base64Encode value, so the recursion stops after one step.
			if (base64Encode)
				imageData = "data:image/jpeg;base64," + Base64Coder.encodeLines(imageByteArray);
			else
				imageData = makeImageData(byteArrayToBitmap(imageByteArray), fileName, base64Encode, emailAttachments);
		}
		return imageData;
	}

	// Save a JPEG file to the temporary files directory; returns its full name or null

	private static String saveImageToJPEG(String fileName, Bitmap bitmap)
	{
		// Any existing file of the same name is deleted first, so repeated exports reuse names.
		// Returns null if writing fails.
		String fullFileName = SCUBALogGlobals.temporaryFilesDir + "/" + fileName;
		
		try {
			// Delete an existing file with the same name
			
			new File(fullFileName).delete();
		} catch (Exception e) { }

		try {
			final FileOutputStream jpgStream = new FileOutputStream(fullFileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpgStream);
			jpgStream.close();

		} catch (Exception e) { fullFileName = null; }

		return fullFileName;
	}

	public static boolean imageExistsInMediaStore(Activity theActivity, Uri imageURI)
	{
		boolean imageExists;

		// Get a path to the file

		String[] projection = { MediaStore.Images.ImageColumns.DATA };
		Cursor imageCursor = theActivity.managedQuery(imageURI, projection, null, null, null);

		if (imageCursor != null && imageCursor.moveToFirst()) {
			// Existence is judged by the DATA path on disk, so a media row whose file was deleted
			// reports false.
			String filePathName = imageCursor.getString(0);

			if (filePathName == null) imageExists = false;
			else {
				File file = new File(filePathName);
				imageExists = file.exists();
			}
		} else imageExists = false;

		return imageExists;
	}

	private static Bitmap getImageFromDB(Activity theActivity, Uri imageURI)
	{
		// Try to get the image data straight from the database
		SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
		diveDB.open();
		// Opens and closes its own database connection for each call.
		Bitmap imageBitmap = diveDB.fetchPhoto(imageURI);
		diveDB.close();
		return imageBitmap;
	}

	public static void MakeToast(Activity theActivity, String theString, int theDuration)
	{
		// Unlike makeToast, this shows the toast directly on the calling thread, so call it from
		// the UI thread.
		Toast theToast = Toast.makeText(theActivity, theString, theDuration);
		theToast.show();
	}

	public static boolean stringContains(String theString, String theSubstring)
	{
		return (theString != null && theSubstring != null && theString.indexOf(theSubstring) >= 0);
	}

	public static boolean doubleInRange(String theDoubleString, double minValue, double maxValue)
	{
		// Explicitly force a default

		double theDouble=0;

		// A null, non-numeric or out-of-range string gives false. The bounds are inclusive, so
		// "10" in 0 to 10 gives true.
		boolean inRange = false;
		try {
			theDouble = Double.parseDouble(theDoubleString);
			if (theDouble >= minValue && theDouble <= maxValue)
				inRange = true;
		} catch (Exception e) {
		}

		return inRange;
	}

	// Strips out the units, keeping digits, the decimal point and the minus sign

	public static String removeUnits(String fieldData)
	{
		// "30 m" becomes "30", and "12.5 ft" becomes "12.5".
		return (fieldData != null ? fieldData.replaceAll("[^0-9.\\-]","").trim() : fieldData);
	}

	public void runMediaScanner(Context context, Uri newMediaURI)
	{       
		// Asks the media scanner, by broadcast, to scan the given URI.
		theActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newMediaURI));
	}



	/**
	 * Copies the camera's temporary JPEG into the media store away from the UI thread. Back on the
	 * UI thread, it adds the result to a gallery, shows it scaled in an image view, or both. An id
	 * of -1 turns a target off.
	 */
	private class SaveCameraFileToMediaAndGallery extends AsyncTask<Void, Void, Uri>
	{

		private ProgressDialog dialog;
		private int addToGalleryID, addBitmapToViewID;

		public SaveCameraFileToMediaAndGallery(int galleryID, int viewID)
		{
			// The dialog is made here, shown in onPreExecute and cancelled in onPostExecute, so it
			// covers the whole save.
			dialog = new ProgressDialog(theActivity);
			addToGalleryID = galleryID;
			addBitmapToViewID = viewID;
		}

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage("Saving to mediastore ...");
			dialog.show();
		}

		@Override
		protected Uri doInBackground(Void... unused)
		{
			File cameraFile = new File(SCUBALogGlobals.cameraFileName);
			// Runs on a background thread. The camera file is deleted after the insert attempt
			// whether or not it worked.
			Uri mediaStoreURI = saveJPEGToMedia(cameraFile);
			cameraFile.delete();
			return mediaStoreURI;
		}

		@Override
		protected void onPostExecute(Uri mediaStoreURI)
		{
			// A null URI still reaches these calls. addImageToGallery then returns a negated
			// count, and setScaledBitmapView shows a toast.
			if (addToGalleryID >= 0)
				addImageToGallery(mediaStoreURI, addToGalleryID, true);
			if (addBitmapToViewID >= 0)
				setScaledBitmapView(mediaStoreURI, addBitmapToViewID);
			dialog.cancel();
		}
	}
	
}
