package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Drawing screen started by intent; extras set colours, pen width, padding, orientation, controls
 * and compression, and the accepted drawing goes back in the result.
 */
public class SCUBALogDraw extends Activity
{
	private DrawView drawView;
	private boolean imageSavedOrSent;
	private int bitmapPaddingX, bitmapPaddingY;
	private boolean compressionRequired;
	private MenuItem backgroundPhotoMenuItem;
	private SCUBALogUtilities utility;

	// Activities
	private final int ACTIVITY_SELECT_PHOTO = 0;
	private final int ACTIVITY_TAKE_PHOTO = 1;

	// Pen stroke widths
	private final int STROKE_HAIRLINE = 1;
	private final int STROKE_THIN = 2;
	private final int STROKE_MEDIUM = 4;
	private final int STROKE_THICK = 7;
	private final int STROKE_THICKEST = 11;

	/**
	 * Null when the SD card is missing or the directory could not be made.
	 */
	public static String temporaryFilesDir;  // Directory for temporary files on the SD card
	/**
	 * Null whenever temporaryFilesDir could not be used, which disables the camera.
	 */
	public static String cameraFileName;     // Path and name of the photo taken from the camera

	/**
	* Called when the activity starts.
	*/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView below, otherwise Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Ensure rotation set to preferred orientation from intent
		int requiredOrientation = getIntent().getIntExtra("cc.lorrero.draw.orientation", -1);
		// The default of -1 means the caller asked for no orientation, so the system default is
		// kept.
		if (requiredOrientation >= 0)
			setRequestedOrientation(requiredOrientation);

		setContentView(R.layout.draw_with_controls);
		registerForContextMenu(findViewById(R.id.drawing_root));
		utility = new SCUBALogUtilities(this, getIntent());

		// Determine if we can store files on the SD card
		temporaryFilesDir = null;
		cameraFileName = null;
		String externalStorageState = Environment.getExternalStorageState();
		if (!externalStorageState.equals(Environment.MEDIA_MOUNTED))
		{
			MakeToast("YouDraw ERROR: External storage (SD card) not available", Toast.LENGTH_LONG);
			if (externalStorageState.equals(Environment.MEDIA_SHARED))
				MakeToast("YouDraw ADVICE: Unmount the external storage (SD card) from your computer", Toast.LENGTH_LONG);
		}
		else  // SD card accessible
		{
			temporaryFilesDir = Environment.getExternalStorageDirectory() + "/Android/data/" + "cc.lorrero.youdraw" + "/files/";
			File temporaryDir = new File(temporaryFilesDir);
			// If the directory can't be made, cameraFileName stays null, which later turns the
			// camera menu item into a warning.
			if (! temporaryDir.exists() && ! temporaryDir.mkdirs())
				MakeToast("YouDraw ERROR: Could not make temporary storage directory " + temporaryFilesDir, Toast.LENGTH_LONG);
			else  // Use standard camera file name and path
				cameraFileName = temporaryFilesDir + getString(R.string.camera_file_name);
		}
		// A new activity has nothing saved or sent yet, so leaving it with a drawing asks for
		// confirmation.
		imageSavedOrSent = false;

		// Set drawing pen color, the background color, the pen width, and the bitmap padding
		int initialDrawColor = getIntent().getIntExtra("cc.lorrero.draw.stroke_color", Color.BLACK);
		int initialBackgroundColor = getIntent().getIntExtra("cc.lorrero.draw.background_color", Color.WHITE);
		// STROKE_THIN is the width used when the caller gives none.
		int initialPenWidth = getIntent().getIntExtra("cc.lorrero.draw.stroke_width", STROKE_THIN);
		// The padding is passed unchanged to DrawView.
		bitmapPaddingX = getIntent().getIntExtra("cc.lorrero.draw.bitmap_padding_x", 0);
		bitmapPaddingY = getIntent().getIntExtra("cc.lorrero.draw.bitmap_padding_y", 0);

		// caller requires bitmap to be compressed before returning to the caller?
		compressionRequired = getIntent().getBooleanExtra("cc.lorrero.draw.compress", false);

		// Add drawing view to the drawer screen layout (but first remove the controls if not wanted)
		LinearLayout drawingScreen = (LinearLayout) findViewById(R.id.drawing_root);
		// The controls row is child 0 of the layout, so it is removed before the drawing view is
		// inserted at index 0.
		if (getIntent().getBooleanExtra("cc.lorrero.draw.need_controls", false) == false)
			drawingScreen.removeViewAt(0);
		drawView = new DrawView(this, initialDrawColor, initialBackgroundColor, initialPenWidth, bitmapPaddingX, bitmapPaddingY);
		LinearLayout.LayoutParams drawViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		// Index 0 puts the drawing above any controls; the weight of 1 lets it take all the height
		// the controls leave.
		drawingScreen.addView(drawView, 0, drawViewLayout);
		drawingScreen.requestLayout();
		drawView.requestFocus();
	}

	/**
	* Called when the activity is destroyed.
	*/
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Ensure that the temporary photo taken using the device camera is removed
		if (cameraFileName != null)
			new File(cameraFileName).delete();
		utility.runMediaScanner(this, null);
	}

	/**
	* Called when the user hits the back button.
	*/
	@Override
	public void onBackPressed()
	{
		// An empty drawing, or one already saved or sent, closes without asking; anything else
		// needs the user to confirm.
		if (drawView.emptyImage() || imageSavedOrSent)
			finish();
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Image not saved or sent - are you sure you want to exit?")
			    .setCancelable(false)
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int id)
			        {
			        	SCUBALogDraw.this.finish();
			        }
			    })
			    .setNegativeButton("No", new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int id)
			        {
			        	dialog.cancel();
			        }
			    });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	* Creates a menu object when the user presses the device MENU button.
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.draw_menu, menu);
		// The menu always starts with sensor orientation checked.
		menu.findItem(R.id.SensorItem).setChecked(true);

		backgroundPhotoMenuItem = menu.findItem(R.id.BackgroundPhotoItem);
		// A pen colour that is not one of the six listed leaves no colour item checked.
		switch (drawView.getStrokeColor())  // Get drawing pen color set previously through the intent
		{
			case Color.WHITE:
				menu.findItem(R.id.StrokeWhiteItem).setChecked(true);
				break;

			case Color.RED:
				menu.findItem(R.id.StrokeRedItem).setChecked(true);
				break;

			case Color.YELLOW:
				menu.findItem(R.id.StrokeYellowItem).setChecked(true);
				break;

			case Color.GREEN:
				menu.findItem(R.id.StrokeGreenItem).setChecked(true);
				break;

			case Color.BLUE:
				menu.findItem(R.id.StrokeBlueItem).setChecked(true);
				break;

			case Color.BLACK:
				menu.findItem(R.id.StrokeBlackItem).setChecked(true);
				break;
		}
		// The same applies to the background colour.
		switch (drawView.getBackgroundColor())  // Get background color set previously through the intent
		{
			case Color.WHITE:
				menu.findItem(R.id.BackgroundWhiteItem).setChecked(true);
				break;

			case Color.RED:
				menu.findItem(R.id.BackgroundRedItem).setChecked(true);
				break;

			case Color.YELLOW:
				menu.findItem(R.id.BackgroundYellowItem).setChecked(true);
				break;

			case Color.GREEN:
				menu.findItem(R.id.BackgroundGreenItem).setChecked(true);
				break;

			case Color.BLUE:
				menu.findItem(R.id.BackgroundBlueItem).setChecked(true);
				break;

			case Color.BLACK:
				menu.findItem(R.id.BackgroundBlackItem).setChecked(true);
				break;
		}
		return true;
	}

	/**
	* Invoked when the user selects an item from the MENU popup.
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean actionPerformed = true;

		switch (item.getItemId())
		{
			// Pen color
			case (R.id.StrokeWhiteItem):
				setPenColor(item, Color.WHITE);
				break;

			case (R.id.StrokeRedItem):
				setPenColor(item, Color.RED);
				break;

			case (R.id.StrokeYellowItem):
				setPenColor(item, Color.YELLOW);
				break;

			case (R.id.StrokeGreenItem):
				setPenColor(item, Color.GREEN);
				break;

			case (R.id.StrokeBlueItem):
				setPenColor(item, Color.BLUE);
				break;

			case (R.id.StrokeBlackItem):
				setPenColor(item, Color.BLACK);
				break;

			// Clear the drawing
			case (R.id.ClearItem):
				drawView.clearDrawing();
				break;

			// Background color
			case (R.id.BackgroundWhiteItem):
				drawView.setBackgroundColor(Color.WHITE);
				item.setChecked(true);
				break;

			case (R.id.BackgroundRedItem):
				drawView.setBackgroundColor(Color.RED);
				item.setChecked(true);
				break;

			case (R.id.BackgroundYellowItem):
				drawView.setBackgroundColor(Color.YELLOW);
				item.setChecked(true);
				break;

			case (R.id.BackgroundGreenItem):
				drawView.setBackgroundColor(Color.GREEN);
				item.setChecked(true);
				break;

			case (R.id.BackgroundBlueItem):
				drawView.setBackgroundColor(Color.BLUE);
				item.setChecked(true);
				break;

			case (R.id.BackgroundBlackItem):
				drawView.setBackgroundColor(Color.BLACK);
				item.setChecked(true);
				break;

			// Choosing this item while it is checked only removes the photo; when unchecked it
			// falls through to the gallery picker, and onActivityResult checks it only after a
			// photo is actually picked.
			case (R.id.BackgroundPhotoItem):
				if (item.isChecked())
				{
					item.setChecked(false);
					drawView.clearBackgroundBitmap();
					break;
				}

				// No break when no background photo is set: fall through to pick one from the gallery

			case (R.id.GalleryItem):
			{
				Intent nextIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(nextIntent, ACTIVITY_SELECT_PHOTO);
				break;
			}

			case (R.id.CameraItem):
				// cameraFileName is null when the SD card is not mounted or the temporary
				// directory could not be made.
				if (cameraFileName != null)
				{
					Intent nextIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// File URI where the camera saves the photo
					nextIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFileName)));
					startActivityForResult(nextIntent, ACTIVITY_TAKE_PHOTO);
				}
				else
					MakeToast("YouDraw WARNING: Cannot use camera without SD card", Toast.LENGTH_LONG);
				break;

			case (R.id.PortraitItem):
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				item.setChecked(true);
				break;

			case (R.id.LandscapeItem):
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				item.setChecked(true);
				break;

			case (R.id.SensorItem):
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				item.setChecked(true);
				break;

			// Save the drawing to the media store
			case (R.id.SaveItem):
			{
				Bitmap bitmapDrawing = drawView.getBitmap();
				// The saved flag is set only when both the bitmap and the media store write
				// succeed; a failed save leaves the exit prompt in place.
				if (bitmapDrawing != null && saveBitmapToMedia(bitmapDrawing) != null)
				{
					MakeToast("Image saved", Toast.LENGTH_SHORT);
					imageSavedOrSent = true;
				}
				break;
			}

			// Send the drawing to an appropriate app chosen by the user
			case (R.id.SendItem):
			{
				Bitmap bitmapDrawing = drawView.getBitmap();
				if (bitmapDrawing != null)
				{
					Uri drawnURI = saveBitmapToMedia(bitmapDrawing);
					if (drawnURI != null)
					{
						Intent nextIntent = new Intent(Intent.ACTION_SEND);
						nextIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getTimeString());
						nextIntent.setType("image/jpg");
						nextIntent.putExtra(Intent.EXTRA_TEXT, "Drawn with YouDraw (" + getString(R.string.android_market_link_draw) + ")");
						nextIntent.putExtra(Intent.EXTRA_STREAM, drawnURI);
						Intent chosenSendIntent = Intent.createChooser(nextIntent, "Choose ...");

						// Set the flag *before* starting the chosen app
						imageSavedOrSent = true;
						startActivity(chosenSendIntent);
					}
				}
				break;
			}

			default:
				// Items not handled here go to the default Activity handling.
				actionPerformed = super.onOptionsItemSelected(item);
				break;
		}
		return actionPerformed;
	}

	/**
	* Creates the pen thickness context menu for the drawing surface.
	*/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.draw_line_width, menu);
		menu.setHeaderTitle("Pen Thickness");
		// A width outside the five constants, for example one set through the intent, leaves no
		// thickness item checked.
		switch (drawView.getStrokeWidth())
		{
			case STROKE_HAIRLINE:
				menu.findItem(R.id.StrokeHairlineItem).setChecked(true);
				break;

			case STROKE_THIN:
				menu.findItem(R.id.StrokeThinItem).setChecked(true);
				break;

			case STROKE_MEDIUM:
				menu.findItem(R.id.StrokeMediumItem).setChecked(true);
				break;

			case STROKE_THICK:
				menu.findItem(R.id.StrokeThickItem).setChecked(true);
				break;

			case STROKE_THICKEST:
				menu.findItem(R.id.StrokeThickestItem).setChecked(true);
				break;
		}
	}

	/**
	* Invoked when the user selects an item from the pen thickness context menu.
	*/
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean actionPerformed = true;

		switch (item.getItemId())
		{
			// Set pen line width
			case (R.id.StrokeHairlineItem):
				setPenWidth(item, STROKE_HAIRLINE);
				break;

			case (R.id.StrokeThinItem):
				setPenWidth(item, STROKE_THIN);
				break;

			case (R.id.StrokeMediumItem):
				setPenWidth(item, STROKE_MEDIUM);
				break;

			case (R.id.StrokeThickItem):
				setPenWidth(item, STROKE_THICK);
				break;

			case (R.id.StrokeThickestItem):
				setPenWidth(item, STROKE_THICKEST);
				break;

			default:
				// Returning false lets the system handle unknown context items.
				actionPerformed = false;
				break;
		}
		return actionPerformed;
	}

	private void setPenColor(MenuItem item, int color)
	{
		drawView.startNewPath();  // Terminate any line in progress
		drawView.setStrokeColor(color);
		item.setChecked(true);
		// After a colour is picked, the pen thickness context menu opens straight away so the
		// width can be chosen next.
		openContextMenu(findViewById(R.id.drawing_root));
	}

	private void setPenWidth(MenuItem item, int width)
	{
		drawView.setStrokeWidth(width);
		item.setChecked(true);
	}

	/**
	* Handles clicks on the application control buttons positioned at the top
	* of the drawing activity screen.
	* 
	* @param view Button that was clicked.
	*/
	public void myClickHandler(View view)
	{
		switch (view.getId())
		{
			case R.id.accept_drawing:
				Intent result = new Intent();  // Information returned to the caller
				Bitmap bitmapDrawing = drawView.getBitmap();
				if (bitmapDrawing != null)
				{
					// RESULT_OK is set before the extra is attached, and a failed close of the
					// stream below downgrades it to RESULT_CANCELED.
					setResult(RESULT_OK, result);

					// Send the bitmap data, compressed or uncompressed, via the intent result
					if (compressionRequired)
					{
						ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
						// The compressed form is sent as a JPEG byte array at quality 100;
						// otherwise the Bitmap object itself goes into the extra.
						bitmapDrawing.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
						byte[] compressedBitmapByteArray = bitmapStream.toByteArray(); 
						try { bitmapStream.close(); }
						catch (IOException ex) { setResult(RESULT_CANCELED, result); }
						result.putExtra("cc.lorrero.draw.bitmap_drawing", compressedBitmapByteArray);
					}
					else
						result.putExtra("cc.lorrero.draw.bitmap_drawing", bitmapDrawing);
				}
				else
					setResult(RESULT_CANCELED, result);
				// Accept always finishes, whether or not a bitmap was available.
				finish();
				break;

			case R.id.clear_drawing:
				drawView.clearDrawing();
				break;

			case R.id.cancel_drawing:
				// Cancel returns no intent and no drawing.
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	/**
	* Called when another activity finishes and returns a result.
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case ACTIVITY_SELECT_PHOTO:
				if (resultCode == RESULT_OK)
				{
					// Turn off the previous background photo
					if (backgroundPhotoMenuItem.isChecked())
					{
						drawView.clearBackgroundBitmap();
						backgroundPhotoMenuItem.setChecked(false);
					}
					drawView.setBackgroundBitmap(getApplicationContext(), data.getData());
					backgroundPhotoMenuItem.setChecked(true);
				}
				else
					MakeToast("No image selected", Toast.LENGTH_SHORT);
				break;

			case ACTIVITY_TAKE_PHOTO:                 // Photo taken from the camera
				if (resultCode == RESULT_OK)
				{
					// The photo is written to cameraFileName by the camera app; onDestroy deletes
					// that file, so the background must be loaded from it while the activity is
					// alive.
					utility.runMediaScanner(this, Uri.fromFile(new File(cameraFileName)));
					// Turn off the previous background photo
					if (backgroundPhotoMenuItem.isChecked())
					{
						drawView.clearBackgroundBitmap();
						backgroundPhotoMenuItem.setChecked(false);
					}
					drawView.setBackgroundBitmap(getApplicationContext(), Uri.fromFile(new File(cameraFileName)));
					backgroundPhotoMenuItem.setChecked(true);
				}
				else
					MakeToast("The camera did not save a photo", Toast.LENGTH_SHORT);
				break;

			// Unknown activity sent this message
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}  // onActivityResult()

	/**
	* Obtains a string formatted version of the current time.
	* 
	* @return String representation of the current time.
	*/
	private String getTimeString()
	{
		Time time = new Time();
		time.set(System.currentTimeMillis());
		// Gives a four digit year, two digit month and day, then hours, minutes and seconds,
		// separated as year/month/day-HH:MM:SS.
		return time.format("%Y/%m/%d-%T");
	}

	/**
	* Saves the bitmap image to the phone media store as a JPEG.
	* 
	* @param bitmapDrawing Bitmap to be saved in the phone media store.
	* @return global URI associated with the saved bitmap, or null if saving failed.
	*/
	private Uri saveBitmapToMedia(Bitmap bitmapDrawing)
	{
		Uri drawnURI;
		ContentValues values = new ContentValues();

		// Save bitmap as Gallery item
		values.put(Images.Media.TITLE, getString(R.string.app_name) + " " + getTimeString());
		values.put(Images.Media.DATE_ADDED, System.currentTimeMillis());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		// Any exception from opening, compressing or closing the stream makes this method return
		// null, and callers treat null as "not saved".
		drawnURI = getApplicationContext().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		try
		{
			OutputStream drawnOutputStream = getApplicationContext().getContentResolver().openOutputStream(drawnURI);
			bitmapDrawing.compress(Bitmap.CompressFormat.JPEG, 100, drawnOutputStream);
			drawnOutputStream.close();
			// Run media scanner
			utility.runMediaScanner(this, drawnURI);
		}
		catch (Exception ex)
		{
			MakeToast("YouDraw ERROR: Could not save image", Toast.LENGTH_LONG);
			drawnURI = null;
		}
		return drawnURI;
	}

	/**
	* Displays a message on the screen.  The message will appear above
	* the application activity screen.
	* 
	* @param message String containing the message to be displayed.
	* @param duration Toast display length (Toast.LENGTH_SHORT or Toast.LENGTH_LONG).
	*/	
	private void MakeToast(String message, int duration)
	{
		Toast.makeText(this, message, duration).show();
	}
}
