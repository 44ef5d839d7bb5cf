/*
 * Supplies a Gallery with one thumbnail view per photo Uri, kept in an ordered Vector whose
 * indexes are the adapter positions. Callers add, remove or clear Uris. getView first asks the
 * dive database for a stored bitmap and, failing that, scales the media image itself to 96 by 96,
 * inflating a fresh view for every position.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Vector;

public class SCUBALogPhotosAdapter extends BaseAdapter {
	/*
	 * Adapter for the uri array photo array
	 */

	private Activity					theActivity;
	/**
	 * Index i here is list position i, as used by getURI and removeImageFromAdapter; getURIs hands
	 * back this same Vector, so changes made through it alter what the gallery shows.
	 */
	private Vector<Uri>					imageURIs;

	public SCUBALogPhotosAdapter(Activity actname) {
		theActivity = actname;
		imageURIs = new Vector<Uri>();
	}

	public void addImageToAdapter(Uri imageURI) {
		imageURIs.add(imageURI);
	}

	public void clearImagesFromAdapter() {
		imageURIs.clear();
	}

	public void removeImageFromAdapter(int position) {
		imageURIs.removeElementAt(position);
	}

	public Uri getURI(int position) {
		return imageURIs.elementAt(position);
	}

	public Vector<Uri> getURIs() {
		return imageURIs;
	}

	@Override
	public int getCount() {
		return imageURIs.size();
	}

	@Override
	public Object getItem(int position) {
		// Position serves as both item and id; callers fetch the actual Uri through getURI.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) LayoutInflater.from(theActivity).inflate(R.layout.gallery_image, parent, false);
		Bitmap photoBitmap = getImageFromDB(imageURIs.elementAt(position)); // See if the DB has a stored bitmap
		if (photoBitmap == null) {
			System.gc();
			photoBitmap = null;
			try {
				// Decodes the full image through the content resolver and scales it to 96x96
				// without filtering; any exception leaves photoBitmap null, so the view is
				// returned with no picture set.
				photoBitmap = Bitmap
						.createScaledBitmap(MediaStore.Images.Media.getBitmap(theActivity.getContentResolver(), imageURIs.elementAt(position)),
								96, 96, false); // So create the thumbnail
			}
			catch (Exception e) {
			} // Ignore any errors
		}
		if (photoBitmap != null) {
			imageView.setImageBitmap(photoBitmap);
		}
		System.gc();
		return imageView;
	}

	private Bitmap getImageFromDB(Uri imageURI) {
		Bitmap imageBitmap;
		// A database connection is opened and closed for every lookup, so each getView call pays
		// for one open.
		SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(theActivity);
		diveDB.open();
		imageBitmap = diveDB.fetchPhoto(imageURI);
		diveDB.close();
		return imageBitmap;
	}

}
