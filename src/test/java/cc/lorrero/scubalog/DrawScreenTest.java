/*
 * Drives the SCUBALogDraw activity under Robolectric with native graphics, opening it as an
 * editor's drawing button would, and checks its menus, buttons, background photo, saving, sending
 * and exit prompts. Before each test, openTheScreen calls TestPhone.prepare and
 * PhoneContent.install and then opens a new screen, so no drawing carries over between tests.
 * Strokes are drawn with the DrawJobsTest helpers. Results are read from the activity's result
 * intent or from the image file found through PhoneContent. Every size check rests on the pen
 * width 4 and padding 10 passed in open, so each cropped edge grows by 14 pixels.
 */
package cc.lorrero.scubalog;

import static cc.lorrero.scubalog.DrawJobsTest.decode;
import static cc.lorrero.scubalog.DrawJobsTest.drawView;
import static cc.lorrero.scubalog.DrawJobsTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The drawing screen itself: its menus, buttons, the background photo, saving, sending and leaving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawScreenTest {
	/**
	 * The screen under test; some tests replace it with a newly opened one partway through.
	 */
	SCUBALogDraw draw;

	@Before
	public void openTheScreen() throws Exception {
		TestPhone.prepare();
		PhoneContent.install();
		// Opened only after the phone and its content are prepared, so the screen starts against
		// them.
		draw = open(new Intent());
	}

	/** Opens the screen with the extras an editor's drawing button sends. */
	static SCUBALogDraw open(Intent extras) {
		// Copies the caller's extras and adds the fixed ones. The pen width of 4 and the padding
		// of 10 on each axis give the 4 + 10 = 14 that every size assertion adds on each side, 28
		// in all.
		Intent intent = new Intent(extras).setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDraw")
				.putExtra("cc.lorrero.draw.compress", true).putExtra("cc.lorrero.draw.need_controls", true)
				.putExtra("cc.lorrero.draw.stroke_width", 4).putExtra("cc.lorrero.draw.bitmap_padding_x", 10)
				.putExtra("cc.lorrero.draw.bitmap_padding_y", 10);
		// setup takes the activity through creation to resumed and visible, so its views and menu
		// exist when open returns.
		return Robolectric.buildActivity(SCUBALogDraw.class, intent).setup().get();
	}

	/** Opens the menu, as the menu key does, and chooses the item; tells whether the item is then checked. */
	boolean choose(int item) {
		// Opening the menu and idling the looper lets the menu be built before
		// performIdentifierAction runs the item. The checked state is read after the action, so it
		// shows what the item's handler left.
		draw.openOptionsMenu();
		ShadowLooper.idleMainLooper();
		shadowOf(draw).getOptionsMenu().performIdentifierAction(item, 0);
		return shadowOf(draw).getOptionsMenu().findItem(item).isChecked();
	}

	/**
	 * Clicks accept, requires RESULT_OK and decodes the drawing's bytes from the result extra. A
	 * cancelled result fails here, which is why the empty-drawing test clicks accept itself.
	 */
	Bitmap accept() {
		draw.findViewById(R.id.accept_drawing).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		return decode(shadowOf(draw).getResultIntent().getByteArrayExtra("cc.lorrero.draw.bitmap_drawing"));
	}

	static Bitmap lastSaved() throws Exception {
		// Builds a gallery URI whose id is PhoneContent.count, then reads and decodes the file
		// PhoneContent maps it to.
		File image = PhoneContent.file(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhoneContent.count));
		return decode(Files.readAllBytes(image.toPath()));
	}

	/**
	 * Each channel may differ by less than 40; for example, an expected red of 255 passes a pixel
	 * red of 220 but not 215.
	 */
	static void assertColour(int expected, int pixel) {
		// JPEG shifts colours a little.
		assertTrue(Math.abs(Color.red(expected) - Color.red(pixel)) < 40 && Math.abs(Color.green(expected) - Color.green(pixel)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40);
	}

	void pressBack() {
		// A down and then an up event make one full press of the back key.
		draw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		draw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void theAcceptedDrawingIsCroppedToItsStrokesGrownByThePenAndThePadding() {
		stroke(drawView(draw), 40, 60, 100, 60);
		stroke(drawView(draw), 200, 150, 260, 180);
		Bitmap drawing = accept();
		// The strokes span x 40..260 and y 60..180, so 220 x 120. Adding 4 pen pixels on each side
		// (8) and 10 of padding on each side (20) gives 248 x 148.
		assertEquals(220 + 8 + 20, drawing.getWidth());
		assertEquals(120 + 8 + 20, drawing.getHeight());
		// The first stroke starts pen (4) and padding (10) in from the corner.
		assertColour(Color.BLACK, drawing.getPixel(14, 14));
		// (3, 3) lies inside the padding, so it keeps the white background.
		assertColour(Color.WHITE, drawing.getPixel(3, 3));
	}

	@Test
	public void penColourAndThicknessAndBackgroundColourFromTheMenus() {
		assertTrue(choose(R.id.StrokeRedItem));
		// Choosing a colour opens the pen thickness menu.
		AlertDialog thickness = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(thickness).clickOnItem(3);  // Thick: 7
		// The blue background is chosen after the red pen, so the order of the two menus does not
		// matter to the result.
		assertTrue(choose(R.id.BackgroundBlueItem));
		stroke(drawView(draw), 60, 100, 260, 100);
		Bitmap drawing = accept();
		// With the thick pen of 7, the stroke from x 60 to 260 is 200 + 2*7 + 2*10 = 234 wide. A
		// flat stroke has no height of its own, so the height is 0 + 14 + 20 = 34.
		assertEquals(200 + 14 + 20, drawing.getWidth());
		assertEquals(14 + 20, drawing.getHeight());
		// (117, 17) is 10 padding + 7 pen in from the edges and 100 pixels along, the middle of
		// the red line. (2, 2) lies in the padding, which takes the blue background.
		assertColour(Color.RED, drawing.getPixel(117, 17));
		assertColour(Color.BLUE, drawing.getPixel(2, 2));
	}

	@Test
	public void clearFromTheMenuOrTheButtonLeavesAnEmptyDrawingThatAcceptReturnsAsCancelled() {
		stroke(drawView(draw), 40, 60, 100, 60);
		choose(R.id.ClearItem);
		assertTrue(drawView(draw).emptyImage());
		stroke(drawView(draw), 40, 60, 100, 60);
		// The second stroke is cleared by the on-screen button rather than the menu, so both ways
		// are checked.
		draw.findViewById(R.id.clear_drawing).performClick();
		// Accept on an empty drawing finishes with RESULT_CANCELED and a result intent with no
		// extras; accept() would fail on this, so the click is made directly.
		draw.findViewById(R.id.accept_drawing).performClick();
		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());
		assertNull(shadowOf(draw).getResultIntent().getExtras());
	}

	@Test
	public void aGalleryPhotoBackgroundIsScaledToTheViewAndScaledAgainWhenTheViewIsResized() throws Exception {
		// The phone's gallery photo decodes here as 100 x 100; an 80 pixel wide window shrinks it.
		resize(80);
		choose(R.id.BackgroundPhotoItem);
		// Choosing the photo item fires ACTION_PICK on the gallery. The reply carries media id 7,
		// which the screen loads as its background and marks the item checked.
		Intent pick = shadowOf(draw).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(draw).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(shadowOf(draw).getOptionsMenu().findItem(R.id.BackgroundPhotoItem).isChecked());

		// The saved image runs from the view's corner to the lower edge of the centred photo,
		// grown by the pen and padding.
		choose(R.id.SaveItem);
		// A 100 x 100 photo in an 80-wide view scales to 80 x 80 and is centred vertically, so its
		// lower edge is at (height + 80) / 2. With 14 added on each side, the saved image is 108
		// wide.
		assertEquals(80 + 28, lastSaved().getWidth());
		assertEquals((drawView(draw).getHeight() + 80) / 2 + 28, lastSaved().getHeight());
		// Shrinking the view to 50 rescales the photo to 50 x 50, so the accepted drawing is 50 +
		// 28 = 78 wide.
		resize(50);
		Bitmap drawing = accept();
		assertEquals(50 + 28, drawing.getWidth());
		assertEquals((drawView(draw).getHeight() + 50) / 2 + 28, drawing.getHeight());
	}

	void resize(int width) {
		// Sets the window size and idles so layout runs; the assertion checks that the drawing
		// view takes the new width.
		draw.getWindow().setLayout(width, 400);
		ShadowLooper.idleMainLooper();
		assertEquals(width, drawView(draw).getWidth());
	}

	@Test
	public void aCameraPhotoBecomesTheBackgroundAndChoosingTheCheckedPhotoItemRemovesIt() {
		choose(R.id.CameraItem);
		Intent camera = shadowOf(draw).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A cancelled camera result leaves no background and shows a toast instead.
		shadowOf(draw).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals("The camera did not save a photo", ShadowToast.getTextOfLatestToast());

		choose(R.id.CameraItem);
		// A successful result with no data intent still gives the view a background, so it is no
		// longer empty.
		shadowOf(draw).receiveResult(shadowOf(draw).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertFalse(drawView(draw).emptyImage());
		// Choosing the photo item while it is checked unchecks it and removes the photo, which
		// leaves the view empty again.
		assertFalse(choose(R.id.BackgroundPhotoItem));
		assertTrue(drawView(draw).emptyImage());
	}

	@Test
	public void theOrientationComesFromTheCallerAndThenFromTheMenu() {
		// The caller's orientation extra is applied at start. Each menu item then sets its own
		// orientation and is left checked.
		draw = open(new Intent().putExtra("cc.lorrero.draw.orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, draw.getRequestedOrientation());
		int[] items = { R.id.PortraitItem, R.id.LandscapeItem, R.id.SensorItem };
		int[] orientations = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_SENSOR };
		for (int i = 0; i < items.length; i++) {
			assertTrue(choose(items[i]));
			assertEquals(orientations[i], draw.getRequestedOrientation());
		}
	}

	@Test
	public void saveStoresTheDrawingInTheGalleryAndThenBackLeavesWithoutAsking() throws Exception {
		stroke(drawView(draw), 40, 60, 100, 60);
		choose(R.id.SaveItem);
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
		// The stroke from x 40 to 100 is 60 wide, plus 28 for pen and padding.
		assertEquals(60 + 28, lastSaved().getWidth());
		// After a save, back finishes at once with no dialog.
		pressBack();
		assertTrue(draw.isFinishing());
	}

	@Test
	public void sendOffersTheSavedDrawingToTheAppTheUserChooses() throws Exception {
		stroke(drawView(draw), 40, 60, 100, 60);
		choose(R.id.SendItem);
		Intent chooser = shadowOf(draw).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent, whose stream URI leads to a stored image
		// of the same 88-wide drawing.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(60 + 28, decode(Files.readAllBytes(PhoneContent.file(image).toPath())).getWidth());
	}

	@Test
	public void leavingWithAnUnsavedDrawingAsksFirstAndCancelLeavesWithNothing() {
		// With nothing drawn, back leaves without asking.
		pressBack();
		assertTrue(draw.isFinishing());

		draw = open(new Intent());
		stroke(drawView(draw), 40, 60, 100, 60);
		pressBack();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Image not saved or sent - are you sure you want to exit?", shadowOf(ask).getMessage());
		// The negative button keeps the screen open. Idling lets the dialog's click handler run
		// before isFinishing is read.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(draw.isFinishing());
		pressBack();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(draw.isFinishing());

		draw = open(new Intent());
		stroke(drawView(draw), 40, 60, 100, 60);
		// The cancel button leaves even with a stroke, without asking, and sets no result intent
		// at all.
		draw.findViewById(R.id.cancel_drawing).performClick();
		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());
		assertNull(shadowOf(draw).getResultIntent());
	}
}
