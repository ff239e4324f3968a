/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone;

public interface LinphoneSimpleListener {
	public static interface LinphoneOnAudioChangedListener extends LinphoneSimpleListener {
		public static enum AudioState {
			EARPIECE, SPEAKER, BLUETOOTH
		}

		void onAudioStateChanged(AudioState state);
	}
}
