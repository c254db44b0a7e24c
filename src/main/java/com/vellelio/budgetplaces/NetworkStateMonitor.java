/*
 * Broadcast receiver that caches whether the active network is connected and tells one listener
 * only when that value flips. Each broadcast compares the cached flag with a fresh
 * ConnectivityManager query.
 */
package com.vellelio.budgetplaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateMonitor extends BroadcastReceiver {
	
	private ConnectivityManager connectivityManager = null;
	private Context context = null;
	private Boolean isConnected = false;
	private NetworkStateListener listener = null;
	
	public NetworkStateMonitor(Context context) {
		// Holds the application context rather than the caller's, so an activity is not kept alive
		// by the monitor.
		this.context = context.getApplicationContext();
		isConnected = networkIsActive();
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // With no listener, broadcasts are ignored and the cached flag stays at its construction
	    // value.
	    if (this.listener != null) {
	    	if (isConnected != networkIsActive()) {
	    		isConnected = networkIsActive();
	    		this.listener.networkStateChanged(isConnected); 
	    	}
	    }
	}
	
	
	/**
	 * Replaces any earlier listener; only one is notified.
	 */
	public void listen(NetworkStateListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Fetches the ConnectivityManager lazily and returns false when the service or an active
	 * network is missing, otherwise whether that network is connected.
	 */
	public Boolean networkIsActive() {
	    NetworkInfo netInfo = null;
	    Boolean isConnected = false;
	    if (connectivityManager == null) 
			connectivityManager = (ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager != null) 
			netInfo = connectivityManager.getActiveNetworkInfo();
		
		if (netInfo != null) 
			isConnected = netInfo.isConnected();
		
		return isConnected;
	}
	
}
