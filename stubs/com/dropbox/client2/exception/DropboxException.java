// Stand-in for the old Dropbox SDK (com.dropbox.client2), which no registry serves: a failed
// remote operation.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
