/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

/** An account: its identity and the proxy it registers at, with the Call-ID and CSeq its REGISTERs share. */
public class LinphoneProxyConfig {
	final LinphoneAddress identity;
	final String proxy;
	final boolean register;
	javax.sip.header.CallIdHeader callId;
	long cseq;
	boolean pending;

	LinphoneProxyConfig(LinphoneAddress identity, String proxy, boolean register) {
		this.identity = identity;
		this.proxy = proxy;
		this.register = register;
	}
}
