/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

import gov.nist.javax.sip.address.AddressFactoryImpl;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();
	private LinphoneCore core;

	public static LinphoneCoreFactory instance() {
		return instance;
	}

	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener) throws LinphoneCoreException {
		core = new LinphoneCore(listener);
		return core;
	}

	/** The core created last, for the helpers of org.linphone. */
	public LinphoneCore getCore() {
		return core;
	}

	public LinphoneAuthInfo createAuthInfo(String user, String password, String realm) {
		return new LinphoneAuthInfo(user, password, realm);
	}

	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
			throws LinphoneCoreException {
		// The route argument is ignored in this stub, unlike the Linphone core, which sets it as
		// the proxy config's route.
		return new LinphoneProxyConfig(parse(identity), parse(proxy).uri, enableRegister);
	}

	static LinphoneAddress parse(String uri) throws LinphoneCoreException {
		if (uri.matches("(?is).*\\bsips?:@.*"))
			throw new LinphoneCoreException("Bad SIP address " + uri + ": no user before @");
		try {
			javax.sip.address.Address a = new AddressFactoryImpl().createAddress(uri);
			return new LinphoneAddress(a.getDisplayName(), a.getURI().toString());
		} catch (Exception e) {
			throw new LinphoneCoreException("Bad SIP address " + uri + ": " + e.getMessage());
		}
	}
}
