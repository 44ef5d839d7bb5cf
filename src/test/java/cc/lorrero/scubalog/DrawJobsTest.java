/*
 * Robolectric tests of signatures and drawings: the dive, site and certification editors start
 * SCUBALogDraw, the test strokes its DrawView, accepts, and feeds the result back to the editor.
 * Signatures land on the saved dive, cropped to their strokes; drawings from the three editors are
 * stored through the media store and join each editor's gallery. Native graphics mode makes the
 * bitmaps real so their sizes can be checked.
 */
package cc.lorrero.scubalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Signatures and drawings: the editors start the drawing screen and take its accepted drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawJobsTest {
	@Before
	public void mediaStore() throws Exception {
		// Runs before each test; drawings are later read back through PhoneContent.file by their
		// media URIs.
		PhoneContent.install();
	}

	static DrawView drawView(SCUBALogDraw draw) {
		// The DrawView is the first child of drawing_root.
		return (DrawView) ((LinearLayout) draw.findViewById(R.id.drawing_root)).getChildAt(0);
	}

	/** A finger goes down on the first point, moves through the others and lifts on the last. */
	static void stroke(View view, float... xy) {
		// xy holds x, y pairs, and every event shares the one timestamp t.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	static Bitmap decode(byte[] jpeg) {
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/** Opens the drawing screen the editor asked for, draws the strokes, accepts, and returns the result. */
	static void drawAndAccept(Activity editor, float[]... strokes) {
		// Taken rather than peeked, since the intent is kept here and reused for receiveResult.
		Intent drawIntent = shadowOf(editor).getNextStartedActivity();
		assertEquals(SCUBALogDraw.class.getName(), drawIntent.getComponent().getClassName());
		SCUBALogDraw draw = Robolectric.buildActivity(SCUBALogDraw.class, drawIntent).setup().get();
		// With no strokes the drawing is accepted empty.
		for (float[] xy : strokes)
			stroke(drawView(draw), xy);
		draw.findViewById(R.id.accept_drawing).performClick();
		assertTrue(draw.isFinishing());
		shadowOf(editor).receiveResult(drawIntent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
	}

	static SCUBALogDiveEdit newDive() {
		SCUBALog main = TestPhone.startApp();
		shadowOf(main).getNextStartedActivity();  // the settings, opened on the first start
		main.findViewById(R.id.add_dive).performClick();
		return Robolectric.buildActivity(SCUBALogDiveEdit.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static String label(Activity editor, int button) {
		return ((Button) editor.findViewById(button)).getText().toString();
	}

	/** Saves the dive as the editor's save button does, and reads it back from the database. */
	static SCUBALogDiveParcel save(SCUBALogDiveEdit editor) {
		((EditText) editor.findViewById(R.id.site)).setText("Blue Hole");
		((EditText) editor.findViewById(R.id.time_in)).setText("10:00");
		((EditText) editor.findViewById(R.id.time_out)).setText("10:45");
		// Site, time in and time out are filled first because save refuses without them.
		editor.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result intent names the saved dive's number, which is used to read it back.
		int diveNumber = shadowOf(editor).getResultIntent().getIntExtra("cc.lorrero.scubalog.db_dive_number", 0);
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(editor).open();
		SCUBALogDiveParcel dive = db.fetchDiveParcel(diveNumber);
		db.close();
		return dive;
	}

	@Test
	public void signaturesDrawnAndAcceptedShowOnTheirButtonsAndAreSavedWithTheDive() {
		SCUBALogDiveEdit editor = newDive();
		editor.findViewById(R.id.buddy_signature).performClick();
		drawAndAccept(editor, new float[] { 40, 50, 140, 80, 240, 110 });
		editor.findViewById(R.id.owsi_dm_signature).performClick();
		drawAndAccept(editor, new float[] { 20, 20, 120, 120 });
		// A signed button's label is cleared.
		assertEquals("", label(editor, R.id.buddy_signature));
		assertEquals("", label(editor, R.id.owsi_dm_signature));
		SCUBALogDiveParcel dive = save(editor);
		// Cropped to the strokes, grown by the signature pen (4) and padding (10) on each side.
		assertEquals(228, dive.buddySignature.getWidth());
		assertEquals(88, dive.buddySignature.getHeight());
		// The second stroke spans x 20 to 120: 100 + 28 = 128.
		assertEquals(128, dive.owsiDMSignature.getWidth());
	}

	@Test
	public void anEmptySignatureComesBackCancelledAndLeavesTheButtonUnsigned() {
		SCUBALogDiveEdit editor = newDive();
		String unsigned = label(editor, R.id.buddy_signature);
		editor.findViewById(R.id.buddy_signature).performClick();
		drawAndAccept(editor, new float[] { 40, 50, 240, 110 });
		// A long press on a signed button draws it again; accepting nothing drops the signature.
		editor.findViewById(R.id.buddy_signature).performLongClick();
		drawAndAccept(editor);
		// The empty drawing comes back cancelled, restoring the unsigned label and leaving no
		// signature to save.
		assertEquals(unsigned, label(editor, R.id.buddy_signature));
		assertNull(save(editor).buddySignature);
	}

	@Test
	public void drawingsAcceptedInTheDiveSiteAndCertificationEditorsJoinTheirPhotos() throws Exception {
		SCUBALogDiveEdit dive = newDive();
		// The site and certification editors are started directly with number 0 for a new record;
		// the site editor is told not to locate.
		Intent siteIntent = new Intent().setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteEdit")
				.putExtra("cc.lorrero.scubalog.db_site_number", 0).putExtra("cc.lorrero.scubalog.need_to_locate", false);
		Intent certIntent = new Intent().setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogCertEdit")
				.putExtra("cc.lorrero.scubalog.db_certification_number", 0);
		Activity[] editors = { dive, Robolectric.buildActivity(SCUBALogSiteEdit.class, siteIntent).setup().get(),
				Robolectric.buildActivity(SCUBALogCertEdit.class, certIntent).setup().get() };
		int[] buttons = { R.id.do_drawing, R.id.site_do_drawing, R.id.certification_do_drawing };
		int[] galleries = { R.id.photos, R.id.site_photos, R.id.certification_photos };
		SCUBALogDBAdapter db = new SCUBALogDBAdapter(dive).open();
		for (int i = 0; i < editors.length; i++) {
			editors[i].findViewById(buttons[i]).performClick();
			drawAndAccept(editors[i], new float[] { 30, 30, 200, 150 });
			SCUBALogPhotosAdapter photos = (SCUBALogPhotosAdapter) ((Gallery) editors[i].findViewById(galleries[i])).getAdapter();
			assertEquals(1, photos.getCount());
			// Drawing i is expected at media number i + 1, one per accepted drawing in turn.
			Uri photo = Uri.parse("content://media/external/images/media/" + (i + 1));
			assertNotNull(db.fetchPhoto(photo));
			// The stroke spans 170 pixels, plus 4 pen and 10 padding on each side: 170 + 8 + 20 =
			// 198.
			assertEquals(170 + 8 + 20, decode(Files.readAllBytes(PhoneContent.file(photo).toPath())).getWidth());
		}
		db.close();
	}
}
