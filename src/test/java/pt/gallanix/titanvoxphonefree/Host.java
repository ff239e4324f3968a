package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import contacts.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: sipp from stubs/ as the server and far end, and the app started as the system starts it. */
final class Host {
	static final String USER = "100";
	static final String PASSWORD = "s3cret";
	static final List<Process> sipps = new ArrayList<Process>();
	static final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
	/** The status notification's text right after each code. */
	static final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
	static int serverPort;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Process sipp(String log, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		Collections.addAll(command, "sipp", "-i", "127.0.0.1", "-nostdin");
		Collections.addAll(command, args);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/" + log + ".log")).start();
		sipps.add(p);
		return p;
	}

	/** Starts the sipp server with the account 100 / s3cret and stores the account the app is to use. */
	static void account(String password) throws Exception {
		serverPort = freePort();
		new File("target/sipp-server-messages.log").delete();
		sipp("sipp-server", "-sf", "stubs/sipp/server.xml", "-p", "" + serverPort, "-set", "user", USER, "-set", "pw", PASSWORD,
				"-trace_msg", "-message_file", "target/sipp-server-messages.log");
		store(USER, password, "" + serverPort);
	}

	/** Stores the account where the Settings screen keeps it, at a server on this machine. */
	static void store(String extension, String password, String port) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(app().getString(R.string.pref_extension_key), extension)
				.putString(app().getString(R.string.pref_password_key), password)
				.putString(app().getString(R.string.pref_address_key), "127.0.0.1")
				.putString(app().getString(R.string.pref_port_key), port).commit();
	}

	/** The account, the service, and its registration answered. */
	static void registered(boolean wifi) throws Exception {
		account(PASSWORD);
		start(wifi);
		awaitCode(Constants.REG_SUCCESS);
	}

	/** Creates TitanvoxService as the system does, and records every code that sipHandler hands it. */
	static TitanvoxService start() {
		return start(false);
	}

	static TitanvoxService start(boolean wifi) {
		codes.clear();
		texts.clear();
		network(wifi);
		ringtone();
		contacts();
		TitanvoxService service = Robolectric.buildService(TitanvoxService.class).create().get();
		final sipHandler.TXListener toService = sipHandler.getInstance().mListener;
		sipHandler.getInstance().registerListener(new sipHandler.TXListener() {
			public void TXStateChange(int state, String data) {
				toService.TXStateChange(state, data);
				texts.add(statusText());
				codes.add(state);
			}
		});
		return service;
	}

	/** Makes Wi-Fi or mobile data the active network, as the host would report it. */
	static NetworkInfo network(boolean wifi) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		return info;
	}

	/** Gives the host a default ringtone that plays, and a ringer that is not silent, as a device has. */
	static void ringtone() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	/** Registers the contacts provider's stand-in, holding Alice at 555. */
	static ContactsProvider contacts() {
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		contacts.add("Alice", "555", 2, "android.resource://pt.gallanix.titanvoxphonefree/" + R.drawable.caller);
		return contacts;
	}

	/** A far end calling the app's extension from the number given. */
	static Process call(String scenario, String number) throws Exception {
		return sipp("sipp-" + scenario, "-sf", "stubs/sipp/" + scenario + ".xml", "-set", "caller", number, "-s", USER, "-m", "1",
				"-p", "" + freePort(), "127.0.0.1:5060");
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + "; codes " + codes, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the sipp server has received a message holding the text. */
	static void awaitServerGot(String text) {
		await("the server to get " + text, () -> {
			try {
				return serverLog().contains(text);
			} catch (java.io.IOException e) {
				return false;
			}
		});
	}

	/** The messages that the sipp server got and sent. */
	static String serverLog() throws java.io.IOException {
		return new String(java.nio.file.Files.readAllBytes(new File("target/sipp-server-messages.log").toPath()));
	}

	/** The audio line of the last offer that the sipp server got. */
	static String lastOffer() throws Exception {
		String log = serverLog();
		int at = log.indexOf("m=audio", log.lastIndexOf("INVITE sip:"));
		return log.substring(at, log.indexOf('\n', at)).trim();
	}

	static void awaitCode(int code) {
		await("code " + code, () -> codes.contains(code));
	}

	static Notification status() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	static String statusText() {
		return String.valueOf(shadowOf(status()).getContentText());
	}

	/** Stops the core, its timer and the sipp processes, and forgets the app's statics. */
	static void stop() throws Exception {
		sipHandler sh = sipHandler.getInstance();
		if (sh != null) {
			((Timer) field(sipHandler.class, "mTimer").get(sh)).cancel();
			if (sipHandler.getLc() != null)
				sipHandler.getLc().destroy();
			field(sipHandler.class, "instance").set(null, null);
		}
		sipHandler.isRegistered = false;
		TitanvoxService.initiated = false;
		TXCall.started = false;
		TXCall.initiated = false;
		field(Preferences.class, "prefChanged").set(null, false);
		for (Process p : sipps)
			p.destroy();
		sipps.clear();
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}
}
