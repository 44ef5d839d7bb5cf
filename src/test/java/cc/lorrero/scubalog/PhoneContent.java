/*
 * A fake content provider that Robolectric registers under both the contacts and the media-store
 * authorities, so the app's queries, inserts and media-scanner calls land here. install() resets
 * the shared static state (the cache directory, the image counter and the Uri-to-file map) and
 * returns the Uri of the single contact. image() issues the next media Uri and records its file.
 * It also registers stream suppliers on Robolectric's content resolver, so reads and writes on
 * that Uri go to that file. Media queries then report the recorded file, and every other query
 * returns the one contact row.
 */
package cc.lorrero.scubalog;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's part for tests: a contact, and a media store keeping each image in a file; install() gives a fresh store. */
public class PhoneContent extends ContentProvider {
	static final String CONTACT = "Ann Diver";
	private static File dir;
	static int count;
	private static final Map<Uri, File> images = new HashMap<Uri, File>();

	/**
	 * Must run before image(), which builds default file names in dir; a second call restarts
	 * numbering at 1 and forgets earlier images.
	 */
	static Uri install() {
		dir = RuntimeEnvironment.getApplication().getCacheDir();
		count = 0;
		images.clear();
		Robolectric.setupContentProvider(PhoneContent.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(PhoneContent.class, MediaStore.AUTHORITY);
		return ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("1").build();
	}

	static Uri image(File file) {
		// Pre-increment: the first image after install() gets id 1. With a null file, the second
		// gets ".../media/2" backed by "2.jpg" in the cache directory.
		final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++count);
		final File kept = file != null ? file : new File(dir, count + ".jpg");
		images.put(uri, kept);
		// Each request opens a new stream on the kept file. IOException is rethrown unchecked
		// because the supplier cannot throw a checked exception.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
			try { return new FileOutputStream(kept); } catch (IOException e) { throw new UncheckedIOException(e); }
		});
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try { return new FileInputStream(kept); } catch (IOException e) { throw new UncheckedIOException(e); }
		});
		return uri;
	}

	static File file(Uri uri) {
		return images.get(uri);
	}

	@Override public boolean onCreate() { return true; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		if (uri.getAuthority().equals(MediaStore.AUTHORITY)) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.MIME_TYPE });
			// The MIME type follows the file name: a name ending in ".png" gives image/png, and
			// any other name gives image/jpeg.
			c.addRow(new Object[] { file(uri).getPath(), file(uri).getName().endsWith(".png") ? "image/png" : "image/jpeg" });
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY });
		c.addRow(new Object[] { 1, CONTACT, "ann" });
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return image(null);
	}

	/** The media scanner, asked for a content Uri of the file handed to the camera. */
	@Override
	public Bundle call(String method, String path, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, image(new File(path)));
		return out;
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 1; }
	@Override public String getType(Uri uri) { return null; }
}
