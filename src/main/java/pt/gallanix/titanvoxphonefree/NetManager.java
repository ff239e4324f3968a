/*
 * Obtains the system ConnectivityManager for the given context and keeps it alongside that
 * context; it does nothing else.
 */
package pt.gallanix.titanvoxphonefree;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetManager {

	private Context mContext;
	private ConnectivityManager cm;
	
	// Constructor
	public NetManager(Context c) {
		mContext=c;
		cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
}
