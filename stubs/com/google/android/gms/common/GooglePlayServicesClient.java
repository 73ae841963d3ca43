/*
 * Stand-in for Google Play services' GooglePlayServicesClient, which no public registry serves:
 * a client that connects to the device's service and reports back through these callbacks.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	/**
	 * Lacks the library's isConnected and isConnecting.
	 */
	void connect();

	void disconnect();

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
