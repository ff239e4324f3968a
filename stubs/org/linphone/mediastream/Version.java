/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.mediastream;

import android.hardware.Camera;
import android.os.Build;

public class Version {
	/** Video needs a camera on the device. */
	public static boolean isVideoCapable() {
		return Camera.getNumberOfCameras() > 0;
	}

	public static int sdk() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean sdkAboveOrEqual(int level) {
		return Build.VERSION.SDK_INT >= level;
	}
}
