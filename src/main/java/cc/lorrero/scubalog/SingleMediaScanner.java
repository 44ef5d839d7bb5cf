/*
 * Scans one media file through a MediaScannerConnection: the constructor connects, the connected
 * callback scans the file, and the completion callback disconnects; a null URI does nothing.
 */
package cc.lorrero.scubalog;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

// Makes a photo scannable after it's created or edited
class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	 private MediaScannerConnection scannerConnection;
	 private File mediaFile;

	 public SingleMediaScanner(Context context, Uri imageURI) {	 
		 if (imageURI != null) {
			 mediaFile = new File(imageURI.toString());
			 scannerConnection = new MediaScannerConnection(context, this);
			 scannerConnection.connect();
		 }
	 }
	
	 @Override
	 public void onMediaScannerConnected() {
	 // Runs only after connect() in the constructor, so both fields are already set here; a null
	 // MIME type leaves detection to the scanner.
	 scannerConnection.scanFile(mediaFile.getAbsolutePath(), null);
	 }
	
	 @Override
	 public void onScanCompleted(String path, Uri uri) {
	 scannerConnection.disconnect();
	 }

}
