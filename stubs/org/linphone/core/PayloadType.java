/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

/** One codec of the core's table: its MIME name, clock rate, RTP number and whether offers list it. */
public class PayloadType {
	final String mime;
	final int rate;
	final int number;
	boolean enabled = true;

	PayloadType(String mime, int rate, int number) {
		this.mime = mime;
		this.rate = rate;
		this.number = number;
	}

	public String getMime() {
		return mime;
	}
}
