/*
 * Robolectric tests of sipHandler against a SIP server on this machine, whose port and log Host
 * gives. They cover registration with a right and a wrong password and the notification it leaves,
 * and the public call methods from registering through transfer, volume and echo calibration. They
 * also cover how registration messages map to codes and notification texts, and which codecs are
 * offered for Wi-Fi and for mobile data. Results are read from the codes and texts Host records,
 * from the server log and from a call's SDP offer.
 */
package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class SipHandlerTest {
	@After
	public void stop() throws Exception {
		Host.stop();
	}

	/** The service registers the account, and the notification goes yellow, then green or red with the reason. */
	@Test
	public void rightPasswordRegisters() throws Exception {
		Host.account(Host.PASSWORD);
		Host.start();
		Host.awaitCode(Constants.REG_SUCCESS);
		assertTrue(sipHandler.getInstance().is_registered());
		// The text is looked up at the index where REG_PROGRESS sits in codes, so the two lists
		// line up entry by entry.
		assertEquals("Registering…", Host.texts.get(Host.codes.indexOf(Constants.REG_PROGRESS)));
		assertEquals(R.drawable.notification_icon_green, Host.status().icon);
		assertEquals("Registered", Host.statusText());
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		Host.account("wrong");
		Host.start();
		Host.awaitCode(Constants.REG_FAILED);
		assertFalse(sipHandler.getInstance().is_registered());
		assertEquals(R.drawable.notification_icon_red, Host.status().icon);
		assertEquals("Registration failed: wrong extension or password", Host.statusText());
	}

	@Test
	public void publicCalls() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a device without Bluetooth
		Host.registered(false);
		sipHandler sh = sipHandler.getInstance();
		Host.codes.clear();
		sh.SipRegister();
		Host.awaitCode(Constants.REG_SUCCESS);
		// The codes were cleared just before the explicit SipRegister, so REG_PROGRESS must be the
		// first code.
		assertEquals(Constants.REG_PROGRESS, (int) Host.codes.get(0));

		// Outside a call the toggle reports false. In a call it flips and returns the new state,
		// first true and then false.
		assertFalse(sh.toggleEnableCamera());
		// The new server and port go into the INVITE's request URI, here localhost in place of
		// 127.0.0.1.
		sh.setServer("localhost");
		sh.setPort(Host.serverPort);
		sipHandler.makecall("200");
		Host.awaitServerGot("INVITE sip:200@localhost:" + Host.serverPort);
		Host.awaitCode(Constants.CALL_ONCALL);
		assertTrue(sh.toggleEnableCamera());
		assertFalse(sh.toggleEnableCamera());
		// The core ends the call once the far end answers the REFER with a 2xx, so CALL_ENDCALL
		// follows the transfer.
		sh.transferTo("300");
		Host.awaitServerGot("Refer-To: <sip:300@localhost:" + Host.serverPort + ">");
		Host.awaitCode(Constants.CALL_ENDCALL);

		AudioManager am = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		// Each adjustVolume step moves the voice-call stream by one: from 2 to 3 and back to 2.
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
		sh.adjustVolume(1);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		sh.adjustVolume(-1);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

		// A one-element array, since the anonymous listener can only write through a final local.
		final LinphoneCore.EcCalibratorStatus[] heard = { null };
		sh.startEcCalibration(new sipHandler.EcCalibrationListener() {
			public void onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus status, int delayMs) {
				heard[0] = status;
			}
		});
		// Any status ends the wait; the calibration must leave the voice-call volume at 2.
		Host.await("the calibration", () -> heard[0] != null);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	/** Each registration message maps to its code and, for a failure, to its reason in the notification. */
	@Test
	public void registrationMessagesMapToCodesAndReasons() {
		Host.start();
		sipHandler sh = sipHandler.getInstance();
		String[][] cases = { { "Registration sucessful", "2", "Registered" },
				{ "Registration failed: Bad auth", "3", "Registration failed: wrong extension or password" },
				{ "Registration failed: timeout", "3", "Registration failed: the server does not answer" },
				{ "Registration failed: network down", "3", "Registration failed: no network" },
				{ "Registration failed: Not found", "3", "Registration failed: account not found" },
				{ "Refresh registration", "1", "Registering…" } };
		for (String[] c : cases) {
			// Each row first primes the handler with a progress event, with the message
			// Registration sucessful only for the refresh row. The core and account are passed as
			// null, so the mapping must not need them. For the last row, RegistrationFailed with
			// Refresh registration must then give code 1 and Registering…, not a failure.
			sh.registrationState(null, null, LinphoneCore.RegistrationState.RegistrationProgress,
					c[1].equals("1") ? "Registration sucessful" : "Registration in progress");
			// Cleared after priming, so only the second event of the row is checked.
			Host.codes.clear();
			Host.texts.clear();
			sh.registrationState(null, null, c[1].equals("2") ? LinphoneCore.RegistrationState.RegistrationOk
					: LinphoneCore.RegistrationState.RegistrationFailed, c[0]);
			// The row's message labels any assert that fails.
			assertEquals(c[0], Arrays.asList(Integer.parseInt(c[1])), Host.codes);
			assertEquals(c[0], c[2], Host.texts.get(0));
		}
		Host.codes.clear();
		// A failure message outside the mapped ones gives no code at all.
		sh.registrationState(null, null, LinphoneCore.RegistrationState.RegistrationFailed, "Registration failed: 500 Server Error");
		assertTrue(Host.codes.isEmpty());
	}

	/** Wi-Fi offers the Wi-Fi codecs chosen in Settings with AMR and AMR-WB; mobile data offers GSM alone. */
	@Test
	public void codecSetsForWifiAndMobile() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putBoolean(Host.app().getString(R.string.pref_wifi_codec_g722_key), true)
				.putBoolean(Host.app().getString(R.string.pref_wifi_codec_pcmu_key), true).commit();
		Host.registered(true);
		// With G722 and PCMU chosen, Wi-Fi (0) offers 9 0 99 100, in the core's table order of
		// G722, PCMU, AMR and AMR-WB. Mobile data (1) offers payload 3, GSM, alone.
		String[][] cases = { { "0", "m=audio 7078 RTP/AVP 9 0 99 100" }, { "1", "m=audio 7078 RTP/AVP 3" } };
		for (String[] c : cases) {
			// The network type is set and the codes are cleared before each call, so the wait and
			// the offer belong to this round.
			sipHandler.getInstance().ChangeNet(Integer.parseInt(c[0]));
			Host.codes.clear();
			sipHandler.makecall("200");
			Host.awaitCode(Constants.CALL_ONCALL);
			assertEquals(c[1], Host.lastOffer());
			sipHandler.getInstance().call_hangup();
			Host.awaitCode(Constants.CALL_ENDCALL);
		}
	}
}
