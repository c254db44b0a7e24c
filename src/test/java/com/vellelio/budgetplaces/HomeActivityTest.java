/*
 * Robolectric tests that start HomeActivity through the app's launcher intent and check its
 * WebView wiring: the first page it loads, its settings, how it routes links, how it handles the
 * back key, how it reacts to connectivity broadcasts and what it restores after recreation.
 * Network state is faked on the shadow ConnectivityManager before launch or before a broadcast,
 * and each test reads back the WebView shadow's recorded calls.
 */
package com.vellelio.budgetplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * Ordinary page URL used as the second history entry and as the expected saved "CURRENT_URL".
	 */
	private static final String PLACES = "http://localhost:8080/places";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Read from the app's resources, so these tests follow whatever landing page is configured.
	 */
	private final String landing = context.getString(R.string.landing_page_url);

	/** Starts HomeActivity as the launcher does, from the package's launch intent. */
	private ActivityController<? extends HomeActivity> launch() throws Exception {
		// Throws NullPointerException if the package has no launch intent, and ClassCastException
		// at asSubclass if the launcher activity is not a HomeActivity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends HomeActivity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(HomeActivity.class);
		// setup() takes the activity through create, start and resume, so it is already in the
		// foreground when returned.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	private static WebView webView(HomeActivity activity) {
		return (WebView) activity.findViewById(R.id.webView);
	}

	private void setNetwork(boolean up) {
		// A null active network is what the activity sees as offline; otherwise it sees a
		// connected Wi-Fi network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private void broadcastNetwork(boolean up) {
		setNetwork(up);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper, so idling it makes the activity's
		// receiver run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLoadsLandingPageWithoutActionBar() throws Exception {
		HomeActivity activity = launch().get();
		WebView webView = webView(activity);

		assertEquals(landing, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getUserAgentString()
				.endsWith(" - " + context.getString(R.string.user_agent_suffix)));
		assertNull(activity.getSupportActionBar());
	}

	@Test
	public void telLinksGoToDialerAndOthersBecomeCurrentUrl() throws Exception {
		ActivityController<? extends HomeActivity> controller = launch();
		HomeActivity activity = controller.get();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// A plain http URL is not overridden (false), but is still recorded as the current URL,
		// which the saved Bundle below shows.
		assertFalse(client.shouldOverrideUrlLoading(webView, PLACES));
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:5551234"), dial.getData());

		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals(PLACES, state.getString("CURRENT_URL"));
	}

	@Test
	public void backStepsThroughHistoryThenFinishes() throws Exception {
		HomeActivity activity = launch().get();
		ShadowWebView webView = shadowOf(webView(activity));
		webView.pushEntryToHistory(landing);
		webView.pushEntryToHistory(PLACES);

		// With two history entries, the first back press is consumed and turned into exactly one
		// goBack.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, webView.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// Sent through the full key-dispatch path. The goBack count stays at 1, so this second
		// press finishes the activity instead of navigating.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, webView.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineStartWarnsAndShowsSplash() throws Exception {
		setNetwork(false);
		ShadowWebView webView = shadowOf(webView(launch().get()));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have no network", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog is dismissed on the main looper, so it is idled before checking isShowing.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());

		ShadowWebView.LoadDataWithBaseURL splash = webView.getLastLoadDataWithBaseURL();
		// The offline splash is loaded as inline HTML with an asset base URL. A null last loaded
		// URL means loadUrl was never called for the landing page.
		assertEquals("file:///android_asset/html", splash.baseUrl);
		assertTrue(splash.data.contains("href=\"" + landing + "\""));
		assertNull(webView.getLastLoadedUrl());
	}

	@Test
	public void reconnectReloadsCurrentUrlOnlyWhileResumed() throws Exception {
		setNetwork(false);
		ActivityController<? extends HomeActivity> controller = launch();
		WebView webView = webView(controller.get());

		// Going from offline to online loads the landing page, the current URL at that point.
		broadcastNetwork(true);
		assertEquals(landing, shadowOf(webView).getLastLoadedUrl());

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PLACES);
		broadcastNetwork(true);
		// A second "up" broadcast while already online leaves the last loaded URL at landing, so
		// PLACES is not loaded here.
		assertEquals(landing, shadowOf(webView).getLastLoadedUrl());

		controller.pause();
		// While paused, a down-then-up cycle also loads nothing new.
		broadcastNetwork(false);
		broadcastNetwork(true);
		assertEquals(landing, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void recreateRestoresHistoryOnlyWhenOnline() throws Exception {
		ActivityController<? extends HomeActivity> controller = launch();
		WebView webView = webView(controller.get());
		shadowOf(webView).pushEntryToHistory(landing);
		shadowOf(webView).pushEntryToHistory(PLACES);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PLACES);

		// Recreating while online rebuilds the WebView with its back history intact.
		controller.recreate();
		assertTrue(webView(controller.get()).canGoBack());

		setNetwork(false);
		controller.recreate();
		webView = webView(controller.get());
		assertFalse(webView.canGoBack());
		// Offline, no history comes back, and the saved current URL is loaded directly instead.
		assertEquals(PLACES, shadowOf(webView).getLastLoadedUrl());
	}
}
