/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.compatibility;

import android.view.Display;

public class Compatibility {
	/** Quarter turns from the natural orientation, 0 to 3. */
	public static int getRotation(Display display) {
		return display.getRotation();
	}
}
