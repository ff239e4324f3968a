/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

/** The record of a call, read off the call itself. */
public class LinphoneCallLog {
	private final LinphoneCall call;

	LinphoneCallLog(LinphoneCall call) {
		this.call = call;
	}

	public int getCallDuration() {
		return call.getDuration();
	}

	public LinphoneAddress getFrom() {
		return call.direction == CallDirection.Incoming ? call.remote : call.local;
	}

	public LinphoneAddress getTo() {
		return call.direction == CallDirection.Incoming ? call.local : call.remote;
	}

	public long getStartDate() {
		return call.start;
	}

	public CallDirection getDirection() {
		return call.direction;
	}
}
