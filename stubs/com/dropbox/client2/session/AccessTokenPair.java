// Stand-in for the old Dropbox SDK (com.dropbox.client2), which no registry serves: a user's
// access token pair.
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
