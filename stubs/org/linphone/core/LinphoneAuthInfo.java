/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

/** Credentials answering a digest challenge; a null realm answers any realm. */
public class LinphoneAuthInfo {
	final String user;
	final String password;
	final String realm;

	LinphoneAuthInfo(String user, String password, String realm) {
		this.user = user;
		this.password = password;
		this.realm = realm;
	}
}
