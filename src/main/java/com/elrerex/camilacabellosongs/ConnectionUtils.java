package com.elrerex.camilacabellosongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. The application hands over its context at its start.
 */
final class ConnectionUtils {

	private static Context context;

	private ConnectionUtils() {
	}

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	static boolean isConnected() {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
