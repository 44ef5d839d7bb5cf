// Stand-in for the old Dropbox SDK (com.dropbox.client2), which no registry serves: a small
// working replacement that keeps the account's files in a local folder, named by the system
// property dropbox.folder (by default "dropbox" under the temp dir).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	private static File fileFor(String path) {
		String folder = System.getProperty("dropbox.folder", new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath());
		return new File(folder, path);
	}

	public void putFileOverwrite(String path, InputStream in, long length, Object progressListener) throws DropboxException {
		File file = fileFor(path);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long left = length;
			int n;
			while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				out.write(buffer, 0, n);
				left -= n;
			}
		} catch (IOException e) {
			throw new DropboxException("Could not store " + path, e);
		}
	}

	public void getFile(String path, String rev, OutputStream out, Object progressListener) throws DropboxException {
		try (InputStream in = new FileInputStream(fileFor(path))) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new DropboxException("Could not read " + path, e);
		}
	}
}
