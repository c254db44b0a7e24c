/*
 * Hosts one full-screen WebView that shows a landing page, or a bundled splash page with the
 * landing URL filled in when the device is offline. A NetworkStateMonitor created in onCreate
 * reports connectivity changes through networkStateChanged, which goes to checkNetwork, and
 * checkNetwork reloads currentUrl when the network comes back. The receiver is registered only
 * between onResume and onPause. currentUrl holds the last link followed inside the WebView and is
 * saved with the connection flag, so a recreated activity either restores WebView history or
 * reloads that URL.
 */
package com.vellelio.budgetplaces;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class HomeActivity extends ActionBarActivity implements NetworkStateListener {
	/**
	 * Bundle keys for the saved URL and connection flag.
	 */
	final private String CURRENT_URL = "CURRENT_URL";
	final private String IS_CONNECTED = "IS_CONNECTED";

	private WebView webView = null;
	private String currentUrl = null;
	/**
	 * Starts true so the first checkNetwork call never sees a live connection as a reconnection,
	 * which would load the landing page twice.
	 */
	private Boolean isConnected = true;
	private NetworkStateMonitor networkMonitor = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

	    // Must exist before InitializeApp, because checkNetwork queries it.
	    networkMonitor = new NetworkStateMonitor(this);
		networkMonitor.listen(this);
		
		// Only a fresh start loads a page here; on recreation onRestoreInstanceState decides what
		// to show.
		InitializeApp(savedInstanceState == null);
	}

	
	@Override
    public void onResume() {
		// Connectivity broadcasts reach the monitor only while the activity is resumed; onPause
		// unregisters the same receiver.
		this.registerReceiver(networkMonitor, 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	super.onResume();
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(networkMonitor);
	}

	
	private void InitializeApp(Boolean firstTime) {
		webView = (WebView) this.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// Keeps the default user agent and appends a suffix taken from resources.
		webView.getSettings().setUserAgentString(
				webView.getSettings().getUserAgentString()
				+ " - " +  this.getString(R.string.user_agent_suffix));
		
		webView.setWebViewClient(new WebViewClient() {
			// Returning true stops the WebView from loading the URL itself.
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Boolean override_navigation = false;
				// Phone links are handed to the dialer instead of the web view
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	                startActivity(intent);
	                override_navigation = true;
				}
				
				// A tel: link is never stored, so it cannot become the page reloaded after
				// reconnecting or restoring.
				if (!override_navigation) {
					currentUrl = url;
				}
				return override_navigation;
			}
		});
		
		if (firstTime) {
			currentUrl = this.getString(R.string.landing_page_url);
			// When offline, checkNetwork has already shown the alert, and the splash page gets the
			// landing URL.
			if (checkNetwork(true) == true) {
				webView.loadUrl(currentUrl);
			}
			else {
				loadSplash(currentUrl);
			}
		}
	}
	
	
	/**
	 * Reads the splash asset into a buffer sized by available(), replaces every {LANDING_PAGE_URL}
	 * with splash_url, and loads the text with a base URL inside the assets folder so its relative
	 * links resolve there.
	 */
	protected void loadSplash(String splash_url) {
		String splash_file = this.getString(R.string.splash_html);
		try
		{		
			InputStream is = getAssets().open(splash_file);
			int size = is.available();
			byte[] buf = new byte[size];
			int byte_count  = is.read(buf);
			is.close();	
			
			// A short read counts as a failure and takes the fallback below.
			if (size != byte_count) {
				throw new IOException();
			}

			// Decoded with the platform default charset.
			String html_text = new String(buf);
			String expanded_html_text = html_text.replace("{LANDING_PAGE_URL}", 
				splash_url);
			
			webView.loadDataWithBaseURL("file:///android_asset/html", expanded_html_text, 
				"text/html", "utf-8", "");						
		}
		catch (Exception e) {
			// The fallback shows the raw asset, so its placeholder stays unreplaced.
			webView.loadUrl("file:///android_asset/" + splash_file);
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history first; the default handling applies only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CURRENT_URL, currentUrl);
		outState.putBoolean(IS_CONNECTED, isConnected);
		// WebView history goes into the same bundle as the two keys.
		webView.saveState(outState);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    // Offline: reload currentUrl. Online now and when saved: restore WebView history. Online
	    // now but offline when saved: reload currentUrl, since the saved history was captured
	    // offline.
	    Boolean wasConnected = savedInstanceState.getBoolean(IS_CONNECTED);
		Boolean connected = checkNetwork(false);
	    
		currentUrl = savedInstanceState.getString(CURRENT_URL);
		if (!connected)
			webView.loadUrl(currentUrl);
		else if (wasConnected)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(currentUrl);
	}
	
	/**
	 * Refreshes isConnected from the monitor, reloads currentUrl on a false-to-true change, and
	 * shows the alert only when offline and alert is true; e.g. false before, true now loads the
	 * page and returns true.
	 */
	protected Boolean checkNetwork(Boolean alert) {

		Boolean wasConnected = isConnected;
		isConnected = networkMonitor.networkIsActive();
		
		// It wasn't connected, but now we're connected, so try it
		if (!wasConnected && isConnected)
			webView.loadUrl(currentUrl);
		
		if (!isConnected && alert) {
			showNetworkAlert();
		}
		
		return isConnected;
	}

	
	protected void showNetworkAlert() {
		AlertDialog alert = new AlertDialog.Builder(HomeActivity.this).create();
		alert.setTitle("You have no network");
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
				new DialogInterface.OnClickListener() {
					// The button only dismisses the dialog.
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
		alert.show();
	}

	
	@Override
	public void networkStateChanged(Boolean connected) {
		// The passed value is ignored; checkNetwork queries the monitor itself, so the flag and
		// reload logic stay in one place.
		checkNetwork(false);
	}
	
}
