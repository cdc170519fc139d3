/*
 * Robolectric tests of MyGHNative against one ad server shared by every test: loading and its
 * failure paths, which ad each show or click reports, the browser intent a click starts, the
 * one-second expiry, and that destroy silences reports. Each test gets a fresh activity in
 * UnityPlayer.currentActivity and an empty hit list, then loads through a helper that blocks until
 * the listener fires.
 */
package com.jalvatro.guohui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import adserver.AdServerStub;
import com.jalvatro.myadbase.MyNative;
import com.unity3d.player.UnityPlayer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyGHNativeTest {

	/**
	 * These are the tracking URLs of the second ad in the home_slot reply, the one whose image is
	 * sea.png.
	 */
	private static final String IMP_SEA = "http://ads.example:8001/track/imp/sea";
	private static final String CLK_SEA = "http://ads.example:8001/track/clk/sea";

	/**
	 * The field is static so that one server socket on http.proxyPort serves all tests; binding
	 * that port a second time would fail.
	 */
	private static AdServerStub server;
	/**
	 * JUnit builds a new instance for each test, so each test starts with an empty queue.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private Activity activity;
	private String lastEvent;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AdServerStub("stubs/inventory.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// hits() returns the live list, so clearing it here drops the tracking hits left by
		// earlier tests.
		server.hits().clear();
	}

	/** Loads as the Unity host does; returns once the listener was called, with what it got in lastEvent. */
	private MyGHNative load(String appID, String slotID) throws InterruptedException {
		MyGHNative ad = new MyGHNative();
		ad.SetID(appID, slotID, "native");
		ad.SetListener(new MyNative.NativeListener() {
			@Override
			public void OnReady(String method, String json, String nativeID, String adtype) {
				events.add(method + " " + nativeID + " " + adtype + " " + json);
			}

			@Override
			public void OnFailed(String method, String nativeID, String adtype) {
				events.add(method + " " + nativeID + " " + adtype);
			}
		});
		ad.Load(new FrameLayout(activity));
		// Waits up to 10 s; lastEvent is null if neither callback arrived in that time.
		lastEvent = events.poll(10, TimeUnit.SECONDS);
		return ad;
	}

	/**
	 * Polls every 20 ms until count hits arrive or 10 s pass, then returns the whole list, so an
	 * equality check on it also catches extra hits.
	 */
	private List<String> awaitHits(int count) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (server.hits().size() < count && System.nanoTime() < deadline) {
			Thread.sleep(20);
		}
		return server.hits();
	}

	@Test
	public void loadReportsReadyWithOneImagePerAd() throws Exception {
		MyGHNative ad = load("demo_app", "home_slot");

		// The listener string is method, nativeID and adtype, then the JSON, so whatever follows
		// this prefix must equal getJson().
		String prefix = "GHNative:OnReady home_slot native ";
		assertTrue(lastEvent, lastEvent.startsWith(prefix));
		assertTrue(ad.isReady());
		assertEquals(lastEvent.substring(prefix.length()), ad.getJson());
		// Two ads give two entries with one image each; the first ad's image may be either of two
		// URLs, so the test accepts both.
		JSONArray images = new JSONObject(ad.getJson()).getJSONArray("native");
		assertEquals(2, images.length());
		assertTrue(Arrays.asList("http://ads.example:8001/img/farm-a.png", "http://ads.example:8001/img/farm-b.png")
				.contains(images.getJSONObject(0).getString("imageUrl")));
		assertEquals("http://ads.example:8001/img/sea.png", images.getJSONObject(1).getString("imageUrl"));
	}

	@Test
	public void loadFailures() throws Exception {
		// Each of these app or slot ids is expected to draw OnFailed and leave the ad not ready.
		MyGHNative ad = load("other_app", "home_slot");
		assertEquals("GHNative:OnFailed home_slot native", lastEvent);
		assertFalse(ad.isReady());

		ad = load("demo_app", "empty_slot");
		assertEquals("GHNative:OnFailed empty_slot native", lastEvent);
		assertFalse(ad.isReady());

		String port = System.getProperty("http.proxyPort");
		// Binding port 0 takes a free port, and closing the socket at once leaves nothing
		// listening there, so the plug-in's proxied connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			ad = load("demo_app", "home_slot");
		} finally {
			// Restored in finally so that later tests reach the server again; the server itself
			// read the port only at start.
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("GHNative:OnFailed home_slot native", lastEvent);
		assertFalse(ad.isReady());
	}

	@Test
	public void showReportsImpressionOfThatAdOnly() throws Exception {
		MyGHNative ad = load("demo_app", "home_slot");

		// Indexes 2 and -1 fall outside the two ads and must send nothing; only index 1 should
		// produce a hit, as the assertion on the list checks.
		ad.showReport(2);
		ad.showReport(-1);
		ad.showReport(1);

		assertEquals(Arrays.asList(IMP_SEA), awaitHits(1));
	}

	@Test
	public void clickReportsAndOpensClickUrl() throws Exception {
		MyGHNative ad = load("demo_app", "home_slot");

		// A click on ad 1 should both hit its clk URL and open its click_url in a browsable VIEW
		// intent.
		ad.clickReport(1);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://ads.example:8001/go/sea", intent.getDataString());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(Arrays.asList(CLK_SEA), awaitHits(1));
	}

	@Test
	public void outdatesOneSecondAfterReady() throws Exception {
		MyGHNative ad = load("demo_app", "home_slot");
		assertFalse(ad.isOutdate());

		// Ready was signalled before load returned, so after this sleep at least one second has
		// passed since then.
		Thread.sleep(1000);
		assertTrue(ad.isOutdate());
	}

	@Test
	public void destroyStopsReports() throws Exception {
		MyGHNative ad = load("demo_app", "home_slot");

		ad.destroy();
		// After destroy, neither report may start an activity or send a tracking hit.
		ad.showReport(0);
		ad.clickReport(0);

		assertNull(shadowOf(activity).getNextStartedActivity());
		// A fresh ad's show gives one known hit to wait for; if the destroyed ad had still sent
		// its show, the list would also hold the first ad's impression URL.
		load("demo_app", "home_slot").showReport(1);
		assertEquals(Arrays.asList(IMP_SEA), awaitHits(1));
	}
}
