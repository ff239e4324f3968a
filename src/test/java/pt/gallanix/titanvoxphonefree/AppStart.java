/*
 * Launches the whole app inside Robolectric and prints what a user would see until registration is
 * answered. It stores the account from system properties and fakes the network, ringtone and
 * contacts. It launches the splash screen, then loops: each pass advances the main looper, builds
 * every activity and service the app has asked to start, and prints its views or the status
 * notification. It wraps the service's listener so that each later state change also prints the
 * status. It stops on a green or red status icon or after a minute, then tears everything down
 * through Host.stop.
 */
package pt.gallanix.titanvoxphonefree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (stubs/start.sh runs it): the host's part of launching the app under Robolectric. It stores
 * the account where the Settings screen keeps it, starts FrontActivity as the launcher does, then each
 * activity and service that the app asks for, and prints each screen and status notification, until
 * the registration has been answered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// A property that is not set reaches the preferences as null.
		Host.store(System.getProperty("start.extension"), System.getProperty("start.password"), System.getProperty("start.port"));
		// true makes Wi-Fi the active network, not mobile data.
		Host.network(true);
		Host.ringtone();
		Host.contacts();
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), FrontActivity.class));
		// The minute is wall-clock time, because the registration exchange with the server runs on
		// real threads and sockets, not on the paused looper.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			// Advancing the looper's clock by 100 ms per pass lets delayed posts run, such as the
			// splash screen's timed start of the dialer. The short real sleep gives background
			// threads time to act.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Intent next;
			// Launching one screen can queue another, so the queue is drained until empty, and a
			// screen queued later is taken on a later pass.
			while ((next = shadowOf(Host.app()).getNextStartedActivity()) != null)
				launch(next);
			while ((next = shadowOf(Host.app()).getNextStartedService()) != null) {
				System.out.println("service " + next.getComponent().getShortClassName());
				// The service is created from the class named in the intent and started with flags
				// 0 and start id 1.
				Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create()
						.startCommand(0, 1);
				printStatus();
				// The listener must be read after create, because it is the one the new service
				// installed. The wrapper forwards each change to it first, so the notification is
				// already updated when printStatus reads it.
				final sipHandler.TXListener toService = sipHandler.getInstance().mListener;
				sipHandler.getInstance().registerListener(new sipHandler.TXListener() {
					public void TXStateChange(int state, String data) {
						toService.TXStateChange(state, data);
						printStatus();
					}
				});
			}
			// Only green or red ends the loop, since either one means the server has answered. Any
			// other icon keeps the loop waiting, and null means no status has been posted yet.
			Notification n = Host.status();
			if (n != null && (n.icon == R.drawable.notification_icon_green || n.icon == R.drawable.notification_icon_red))
				break;
		}
		// Cancels the core's timer, destroys the core and clears the app's statics.
		Host.stop();
	}

	/**
	 * setup takes the activity through create, start and resume, so its views exist before they
	 * are printed.
	 */
	private static void launch(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		System.out.println("screen " + screen.getSimpleName() + ":");
		// Printing starts at the content frame, so the window's own decor views are left out.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		// App resource ids carry 0x7f in the top byte, as in 0x7f0a0012 >>> 24 == 0x7f. Only those
		// views are printed, since framework ids such as android.R.id.content (0x01 in the top
		// byte) and views without an id have no entry name in the app.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getClass().getSimpleName() + " "
					+ view.getResources().getResourceEntryName(view.getId()) + text);
		}
		// Children are printed with the same indent, so the output is a flat list in tree order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}

	/**
	 * Precondition: the status notification (id 1) must already exist, because its icon is read
	 * without a null check.
	 */
	private static void printStatus() {
		Notification n = Host.status();
		System.out.println("status notification: " + color(n.icon) + " \"" + Host.statusText() + "\"");
	}

	private static String color(int icon) {
		// Any icon other than these three is printed as grey.
		return icon == R.drawable.notification_icon_green ? "green" : icon == R.drawable.notification_icon_red ? "red"
				: icon == R.drawable.notification_icon_yellow ? "yellow" : "grey";
	}
}
