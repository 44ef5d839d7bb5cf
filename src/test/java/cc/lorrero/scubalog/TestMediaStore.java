package cc.lorrero.scubalog;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/** The phone's media store for tests: each inserted image is a file in a temporary folder. */
public class TestMediaStore extends ContentProvider {
	static File folder;

	/** Registers the media store; returns the folder that holds its images. */
	public static File register() throws IOException {
		folder = Files.createTempDirectory("media").toFile();
		Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		return folder;
	}

	static File file(Uri uri) {
		return new File(folder, uri.getLastPathSegment() + ".jpg");
	}

	interface Opener<T> {
		T open() throws IOException;
	}

	static <T> T open(Opener<T> opener) {
		try {
			return opener.open();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri image = ContentUris.withAppendedId(uri, folder.list().length + 1);
		File file = file(image);
		ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
		resolver.registerOutputStreamSupplier(image, () -> open(() -> new FileOutputStream(file)));
		resolver.registerInputStreamSupplier(image, () -> open(() -> new FileInputStream(file)));
		open(file::createNewFile);
		return image;
	}

	/** The media scan the phone runs for a file it is handed; this store indexes no files. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return new Bundle();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 1;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
