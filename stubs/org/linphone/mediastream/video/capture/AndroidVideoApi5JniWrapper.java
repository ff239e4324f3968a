/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.mediastream.video.capture;

/** The capture side of video; no frames are captured here, so it only keeps what it is told. */
public class AndroidVideoApi5JniWrapper {
	static int sdk;

	public static void setAndroidSdkVersion(int version) {
		sdk = version;
	}

	public static int[] selectNearestResolutionAvailable(int cameraId, int width, int height) {
		return new int[] { width, height };
	}
}
