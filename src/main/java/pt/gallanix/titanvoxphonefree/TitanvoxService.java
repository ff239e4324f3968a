/*
 * Started-only background service. On creation it builds the hardware and notification helpers and
 * starts sipHandler. It then chooses network mode 0 on wifi or 1 otherwise, holding the wifi lock
 * only on wifi. It also turns sipHandler state changes into notification updates, TXCall launches
 * and local "callstatus" broadcasts. ConnectionChangeReceiver repeats the network choice on each
 * connectivity broadcast once sipHandler reports itself initiated, sharing the static lock and
 * inwifi flag.
 */
package pt.gallanix.titanvoxphonefree;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class TitanvoxService extends Service {
	/**
	 * Read by TXPhone before starting the service; set at the end of onCreate, and onDestroy here
	 * leaves it true.
	 */
	public static boolean initiated = false;

	public static HardwareHandler hh;
	private int debug = 1;
	private String TAG = "SERVICE";
	private WifiManager wm;
	/**
	 * Static so the receiver can acquire and release it; it stays null until onCreate has run.
	 */
	static WifiManager.WifiLock wifiLock = null;
	private NotificationBar nb;
	private static boolean inwifi = false;
	/**
	 * Stops a second TXCall launch while a call is already running; it is cleared only by the
	 * ending states.
	 */
	private boolean onCall = false;
	private String activeNet = null;

	@Override
	public void onCreate() {
		hh = new HardwareHandler(getBaseContext());
		nb = new NotificationBar(getBaseContext());
		nb.initiate();
		sipHandler.createAndStart(this);
		wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wifi locks are reference-counted by default, so each acquire below is guarded by isHeld
		// to keep the count at one and let a single release free it.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			Log.e("NET INFO", "NET ACTIVE: " + activeNetInfo.getTypeName());
			// The type name is compared case-insensitively with "wifi"; any other active type,
			// mobile for example, selects mode 1. With no active network neither mode is set.
			if (activeNetInfo.getTypeName().toLowerCase().equals("wifi")) {
				sipHandler.getInstance().ChangeNet(0);
				inwifi = true;
				if (wifiLock != null) {
					if (!wifiLock.isHeld())
						wifiLock.acquire();
				}
			} else {
				sipHandler.getInstance().ChangeNet(1);
				inwifi = false;
				if (wifiLock != null) {
					if (wifiLock.isHeld())
						wifiLock.release();
				}
			}
		}
		sipHandler.getInstance().registerListener(new sipHandler.TXListener() {

			public void TXStateChange(int state, String reason) {
				nb.setstats(state, reason);
				// state codes as reported by sipHandler
				switch (state) {
				// Failed, missed, busy and ended calls all broadcast "callend" and clear onCall.
				case Constants.CALL_FAILED:
					Intent failintent = new Intent("callstatus");
					failintent.putExtra("message", "callend");
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failintent);
					onCall = false;
					break;
				case Constants.CALL_START:
					if (onCall)
						break;
					onCall = true;
					// TXCall opens with incoming false; FLAG_ACTIVITY_NEW_TASK is added only while
					// TXCall.initiated is false.
					Intent newCall = new Intent(getBaseContext(), TXCall.class);
					if (!TXCall.initiated) {
						newCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					newCall.putExtra("incoming", false);
					getBaseContext().startActivity(newCall);
					break;

				case Constants.CALL_MISSED:
					Intent missedintent = new Intent("callstatus");
					missedintent.putExtra("message", "callend");
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(missedintent);
					onCall = false;
					break;
				case Constants.CALL_BUSY:
					Intent busyintent = new Intent("callstatus");
					busyintent.putExtra("message", "callend");
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(busyintent);
					onCall = false;
					break;
				case Constants.CALL_ENDCALL:
					Intent intent = new Intent("callstatus");
					intent.putExtra("message", "callend");
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
					onCall = false;
					break;
				case Constants.CALL_INCOMING:
					if (onCall)
						break;
					onCall = true;
					Intent newIncCall = new Intent(getBaseContext(), TXCall.class);
					if (!TXCall.initiated)
						newIncCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					newIncCall.putExtra("incoming", true);
					getBaseContext().startActivity(newIncCall);
					break;
				// An answered call broadcasts "callstart" and leaves onCall unchanged.
				case Constants.CALL_ONCALL:
					Intent callstartintent = new Intent("callstatus");
					callstartintent.putExtra("message", "callstart");
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(callstartintent);
					break;
				}
			}
		});
		initiated = true;
	}

	@Override
	public void onDestroy() {
		// Only the wifi lock is released on destruction.
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		super.onDestroy();
	}

	public IBinder onBind(Intent arg0) {
		// Returning null rejects binding, so the service is used only through startService.
		return null;
	}

	private void dbg(String msg) {
		if (debug != 0)
			Log.e(TAG, msg);
	}

	/**
	 * Static entry point that calls through sipHandler's instance, so the service must have
	 * created it first.
	 */
	public static void resetAuth() {
		Log.e("DBG", "RESETTING AUTH");
		sipHandler.getInstance().resetAuth();
	}

	public static class ConnectionChangeReceiver extends BroadcastReceiver {

		/**
		 * A manifest-declared receiver needs a public no-argument constructor to be instantiated.
		 */
		public ConnectionChangeReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null) {
				Log.e("NET INFO", "NET ACTIVE: " + activeNetInfo.getTypeName());

				if (activeNetInfo.getTypeName().toLowerCase().equals("wifi")) {
					// inwifi is updated on every broadcast, while the lock and mode change only
					// once the handler exists and reports itself initiated.
					inwifi = true;
					if (sipHandler.getInstance() != null)
						if (sipHandler.getInstance().initiated) {
							if (wifiLock != null) {
								if (!wifiLock.isHeld())
									wifiLock.acquire();
							}
							sipHandler.getInstance().ChangeNet(0);
						}
				} else {
					inwifi = false;
					if (sipHandler.getInstance() != null)
						if (sipHandler.getInstance().initiated) {
							if (wifiLock != null) {
								if (wifiLock.isHeld())
									wifiLock.release();
							}
							sipHandler.getInstance().ChangeNet(1);

						}
				}
			}
		}
	}
}
