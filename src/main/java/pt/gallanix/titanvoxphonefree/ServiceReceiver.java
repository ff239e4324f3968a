/*
 * Starts TitanvoxService once the device finishes booting, and logs the action of each broadcast
 * it receives.
 */
package pt.gallanix.titanvoxphonefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("INTENT", intent.getAction());
		// Only the boot-completed action starts the service; other actions are just logged.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			Intent startServiceIntent = new Intent(context, pt.gallanix.titanvoxphonefree.TitanvoxService.class);
			context.startService(startServiceIntent);

		}
	}
}
