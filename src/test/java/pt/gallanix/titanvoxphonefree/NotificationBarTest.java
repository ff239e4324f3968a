/*
 * Checks NotificationBar without the service. statusPerCode runs setstats for each code in turn
 * and reads the status notification from Host.status. missedCallNotices checks that each missed
 * call gets its own auto-cancelling notice naming the contact, or an unknown caller. initiate is
 * called before setstats in both tests.
 */
package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationBarTest {
	/**
	 * The result is the short class name of the screen that the notification's tap intent opens.
	 */
	private static String tapOpens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName();
	}

	/** Per code: the icon, the text and the screen that a tap opens. */
	@Test
	public void statusPerCode() {
		NotificationBar nb = new NotificationBar(Host.app());
		nb.initiate();
		// Each row holds the code, its data, the expected icon, text and tapped screen. The rows
		// run in order against one bar, so earlier codes can change later results: CALL_ENDCALL
		// shows green after REG_SUCCESS but red after REG_FAILED.
		Object[][] cases = { { Constants.REG_PROGRESS, "x", R.drawable.notification_icon_yellow, "Registering…", ".TXPhone" },
				{ Constants.REG_SUCCESS, "x", R.drawable.notification_icon_green, "Registered", ".TXPhone" },
				{ Constants.CALL_START, "200", R.drawable.notification_icon_red, "In call", ".TXPhone" },
				{ Constants.CALL_PROGRESS, "Calling", R.drawable.notification_icon_red, "Calling", ".TXPhone" },
				{ Constants.CALL_RINGING, "y", R.drawable.notification_icon_red, "Calling", ".TXPhone" },
				{ Constants.CALL_ONCALL, "200", R.drawable.notification_icon_red, "200", ".TXCall" },
				{ Constants.CALL_BUSY, "486", R.drawable.notification_icon_red, "486", ".TXCall" },
				{ Constants.CALL_ENDCALL, "200", R.drawable.notification_icon_green, "Ready", ".TXPhone" },
				{ Constants.REG_FAILED, "Registration failed: no network", R.drawable.notification_icon_red,
						"Registration failed: no network", ".TXPhone" },
				{ Constants.CALL_ENDCALL, "200", R.drawable.notification_icon_red, "Ready", ".TXPhone" },
				{ Constants.SIP_RESETAUTH, "z", R.drawable.notification_icon_yellow, "", ".TXPhone" } };
		for (Object[] c : cases) {
			nb.setstats((Integer) c[0], (String) c[1]);
			Notification n = Host.status();
			String what = "code " + c[0];
			assertEquals(what, c[2], n.icon);
			assertEquals(what, c[3], Host.statusText());
			assertEquals(what, c[4], tapOpens(n));
			// The flags must equal FLAG_ONGOING_EVENT exactly, so no other flag may be set on the
			// status.
			assertEquals(what, Notification.FLAG_ONGOING_EVENT, n.flags);
		}
	}

	/** A missed call names the contact, or the unknown caller, and each notice has its own id. */
	@Test
	public void missedCallNotices() {
		// The contacts provider must be in place before the notices are built, so 555 resolves to
		// a stored name and 777 does not.
		Host.contacts();
		NotificationBar nb = new NotificationBar(Host.app());
		nb.initiate();
		nb.setstats(Constants.CALL_MISSED, "555");
		nb.setstats(Constants.CALL_MISSED, "777");
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notice takes id 0 and the second id 1.
		Notification alice = shadowOf(nm).getNotification(0);
		Notification unknown = shadowOf(nm).getNotification(1);
		assertEquals("Alice", shadowOf(alice).getContentTitle().toString());
		assertEquals("Unknown caller", shadowOf(unknown).getContentTitle().toString());
		assertEquals("Missed call: 777", unknown.tickerText.toString());
		assertEquals("tel:777", shadowOf(unknown.contentIntent).getSavedIntent().getDataString());
		// Only the auto-cancel bit is checked, so a tap dismisses the notice.
		assertEquals(Notification.FLAG_AUTO_CANCEL, unknown.flags & Notification.FLAG_AUTO_CANCEL);
	}
}
