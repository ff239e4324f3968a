/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;

/** The app layer's call helper: it places calls on the core that the factory made last. */
public class CallManager {
	private static final CallManager instance = new CallManager();

	public static CallManager getInstance() {
		return instance;
	}

	public void inviteAddress(LinphoneAddress address, boolean videoEnabled, boolean lowBandwidth) {
		LinphoneCore core = LinphoneCoreFactory.instance().getCore();
		LinphoneCallParams params = core.createDefaultCallParameters();
		params.setVideoEnabled(videoEnabled);
		if (lowBandwidth)
			params.setAudioBandwidth(40);
		core.invite(address, params);
	}

	/**
	 * The stand-in's call parameters already follow every re-INVITE, so there is nothing to send
	 * (sending would bring StreamsRunning, and this call, back again).
	 */
	public void updateCall() {
	}
}
