/*
 * Robolectric tests for the Preferences screen. The screen is built through setup(), its entries
 * are looked up by key, and change() alters them as a user would. leave() runs the activity to
 * destroy and lets delayed work run. The first test checks the account summaries, and that leaving
 * after an extension change registers only the new extension. The second checks that codec and
 * echo changes reach the core without a new registration.
 */
package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void stop() throws Exception {
		Host.stop();
	}

	/**
	 * Keys are string resource ids; findPreference needs their text and gives null when no entry
	 * has that key.
	 */
	private static Preference entry(ActivityController<Preferences> settings, int key) {
		return settings.get().findPreference(Host.app().getString(key));
	}

	/** Changes an entry as its dialog or checkbox does: the listener first, then the stored value. */
	private static void change(ActivityController<Preferences> settings, int key, Object value) {
		Preference p = entry(settings, key);
		// A listener that returns false rejects the change, so the value is not stored. The value
		// must be a String for a text entry and a Boolean for any other entry, which is cast to a
		// checkbox. Every entry changed here needs a listener.
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
			if (p instanceof EditTextPreference)
				((EditTextPreference) p).setText((String) value);
			else
				((CheckBoxPreference) p).setChecked((Boolean) value);
		}
	}

	private static void leave(ActivityController<Preferences> settings) {
		settings.pause().stop().destroy();
		// Advances the main looper by 1.1 s, so work the activity posted with a delay of up to
		// that long runs before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void settingsShowTheAccountAndLeavingAfterAChangeRegistersTheNewAccount() throws Exception {
		Host.registered(false);
		ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
		assertEquals("100", entry(settings, R.string.pref_extension_key).getSummary());
		assertEquals("127.0.0.1", entry(settings, R.string.pref_address_key).getSummary());
		assertEquals("" + Host.serverPort, entry(settings, R.string.pref_port_key).getSummary());
		assertNull(entry(settings, R.string.pref_password_key).getSummary());
		// These entries only need to exist.
		for (int key : new int[] { R.string.pref_displayname_key, R.string.pref_wifi_codec_g722_key, R.string.pref_wifi_codec_pcmu_key,
				R.string.pref_wifi_codec_pcma_key, R.string.pref_wifi_codec_gsm_key, R.string.pref_wifi_codec_vp8_key,
				R.string.pref_wifi_codec_h264_key, R.string.pref_wifi_codec_mpeg4_key, R.string.pref_echo_key, R.string.pref_echolimiter_key })
			assertTrue(entry(settings, key) != null);

		change(settings, R.string.pref_extension_key, "101");
		assertEquals("101", entry(settings, R.string.pref_extension_key).getSummary());
		Host.codes.clear();
		// Marks where the server log ends now, so that only what leaving sends is searched below.
		int seen = Host.serverLog().length();
		leave(settings);
		// The REGISTER goes to the configured server and port, and its next header is Call-ID.
		Host.awaitServerGot("REGISTER sip:127.0.0.1:" + Host.serverPort + " SIP/2.0\r\nCall-ID");
		Host.awaitServerGot("<sip:101@127.0.0.1:" + Host.serverPort + ">");
		assertEquals(Constants.REG_PROGRESS, (int) Host.codes.get(0));
		assertFalse("the old account registers no more", Host.serverLog().substring(seen).contains("<sip:100@"));
	}

	/** A codec or echo change reaches the core a second later, and leaving then does not register again. */
	@Test
	public void codecAndEchoChangesReachTheCoreWithoutRegisteringAgain() throws Exception {
		Host.registered(true);
		ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
		change(settings, R.string.pref_wifi_codec_pcma_key, true);
		change(settings, R.string.pref_echo_key, true);
		Host.codes.clear();
		leave(settings);
		// Gives any REGISTER that leaving might start time to show up in the codes before they are
		// checked.
		Thread.sleep(500);
		Host.await("nothing", () -> true);
		assertFalse(Host.codes.contains(Constants.REG_PROGRESS));
		// echoEnabled is private on sipHandler and is read by reflection.
		assertTrue((Boolean) Host.field(sipHandler.class, "echoEnabled").get(sipHandler.getInstance()));
		sipHandler.makecall("200");
		Host.awaitCode(Constants.CALL_ONCALL);
		// PCMA, payload 8, now joins 99 and 100, and comes first because the offer follows the
		// core's table order.
		assertEquals("m=audio 7078 RTP/AVP 8 99 100", Host.lastOffer());
	}
}
