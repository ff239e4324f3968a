/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public class AndroidCameraConfiguration {
	public static class AndroidCamera {
		public int id;
		public boolean frontFacing;
		public int orientation;
	}

	/** The device's cameras, from android.hardware.Camera's camera infos. */
	public static AndroidCamera[] retrieveCameras() {
		AndroidCamera[] cameras = new AndroidCamera[Camera.getNumberOfCameras()];
		for (int i = 0; i < cameras.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			cameras[i] = new AndroidCamera();
			cameras[i].id = i;
			cameras[i].frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			cameras[i].orientation = info.orientation;
		}
		return cameras;
	}
}
