package com.vellelio.budgetplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts HomeActivity as the launcher does, from the package's launch intent. */
	private ActivityController<? extends HomeActivity> launch() throws Exception {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends HomeActivity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(HomeActivity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	private static WebView webView(HomeActivity activity) {
		return (WebView) activity.findViewById(R.id.webView);
	}

	@Test
	public void startLoadsLandingPageWithoutActionBar() throws Exception {
		HomeActivity activity = launch().get();
		WebView webView = webView(activity);

		assertEquals(context.getString(R.string.landing_page_url), shadowOf(webView).getLastLoadedUrl());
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

		assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/places"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:5551234"), dial.getData());

		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://localhost:8080/places", state.getString("CURRENT_URL"));
	}

	@Test
	public void backStepsThroughHistoryThenFinishes() throws Exception {
		HomeActivity activity = launch().get();
		ShadowWebView webView = shadowOf(webView(activity));
		webView.pushEntryToHistory("http://localhost:8080/");
		webView.pushEntryToHistory("http://localhost:8080/places");

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, webView.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, webView.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}
}
