/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.mediastream.video.capture.hwconf;

/** Device quirks: none are known for the devices this runs on. */
public class Hacks {
	public static boolean needSoftvolume() {
		return false;
	}
}
