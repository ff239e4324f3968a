/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

public class LinphoneCallParams {
	boolean videoEnabled;
	int audioBandwidth;

	LinphoneCallParams(boolean videoEnabled, int audioBandwidth) {
		this.videoEnabled = videoEnabled;
		this.audioBandwidth = audioBandwidth;
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public void setAudioBandwidth(int kbits) {
		audioBandwidth = kbits;
	}
}
