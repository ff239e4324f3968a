/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

/** A SIP address: a sip: URI and an optional display name. */
public class LinphoneAddress {
	final String uri;
	private String displayName;

	LinphoneAddress(String displayName, String uri) {
		this.displayName = displayName;
		this.uri = uri;
	}

	public String getUserName() {
		int at = uri.indexOf('@');
		return at < 0 ? "" : uri.substring(uri.indexOf(':') + 1, at);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}
}
