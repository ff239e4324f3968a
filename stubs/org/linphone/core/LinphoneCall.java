/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;

/** One call: its SIP dialog and transactions, its state and its times. No media flows. */
public class LinphoneCall {
	public enum State {
		IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
		Connected, StreamsRunning, Error, CallEnd, CallReleased
	}

	final CallDirection direction;
	final LinphoneAddress remote;
	final LinphoneAddress local;
	final long start = System.currentTimeMillis();
	LinphoneCallParams params;
	State state;
	String callId;
	String localTag;
	ClientTransaction invite;
	ServerTransaction incoming;
	Dialog dialog;
	boolean accepted;
	long connected;
	long ended;
	private boolean camera;
	private boolean echoCancellation;
	private boolean echoLimiter;

	LinphoneCall(CallDirection direction, LinphoneAddress remote, LinphoneAddress local, LinphoneCallParams params) {
		this.direction = direction;
		this.remote = remote;
		this.local = local;
		this.params = params;
	}

	public LinphoneAddress getRemoteAddress() {
		return remote;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneCallLog getCallLog() {
		return new LinphoneCallLog(this);
	}

	/** Seconds since the call was answered, 0 before. */
	public int getDuration() {
		if (connected == 0)
			return 0;
		return (int) (((ended != 0 ? ended : System.currentTimeMillis()) - connected) / 1000);
	}

	public LinphoneCallParams getCurrentParamsCopy() {
		return new LinphoneCallParams(params.videoEnabled, params.audioBandwidth);
	}

	public boolean cameraEnabled() {
		return camera;
	}

	public void enableCamera(boolean enable) {
		camera = enable;
	}

	/** Kept only: echo settings act on media, and no media flows here. */
	public void enableEchoCancellation(boolean enable) {
		echoCancellation = enable;
	}

	public void enableEchoLimiter(boolean enable) {
		echoLimiter = enable;
	}
}
