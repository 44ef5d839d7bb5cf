// Stand-in for the old Dropbox SDK (com.dropbox.client2), which no registry serves. Sign-in is
// a plain stand-in: starting it signs in at once, as if the user had approved the app.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
	private final AppKeyPair appKeys;
	private boolean started = false;
	private boolean linked = false;

	public AndroidAuthSession(AppKeyPair appKeys, AccessTokenPair accessTokenPair) {
		this.appKeys = appKeys;
	}

	public void startOAuth2Authentication(Context context) {
		started = true;
	}

	public boolean authenticationSuccessful() {
		return started;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (!started) {
			throw new IllegalStateException("Authentication was not started");
		}
		linked = true;
	}

	public String getOAuth2AccessToken() {
		return linked ? "local-" + appKeys.key : null;
	}
}
