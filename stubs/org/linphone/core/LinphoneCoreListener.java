/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

/** What the core reports; every call comes from LinphoneCore.iterate(), on the thread that calls it. */
public interface LinphoneCoreListener {
	void authInfoRequested(LinphoneCore lc, String realm, String username);
	void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);
	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
	void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);
	void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken);
	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);
	void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url);
	void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf);
	void textReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneAddress from, String message);
	void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);
	void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);
	void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data);
	void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);
	void show(LinphoneCore lc);
	void displayStatus(LinphoneCore lc, String message);
	void displayMessage(LinphoneCore lc, String message);
	void displayWarning(LinphoneCore lc, String message);
}
