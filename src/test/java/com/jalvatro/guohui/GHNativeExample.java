/*
 * Walks one ad through its life, printing results rather than asserting them: load, wait for the
 * listener, report a show and a click, read the browser intent and tracking hits, wait past the
 * one-second expiry, then load a second slot to see the failure callback.
 */
package com.jalvatro.guohui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import adserver.AdServerStub;
import com.jalvatro.myadbase.MyNative;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: does the Unity host's part against the ad server stand-in.
 * Run it with: mvn test -Dtest=GHNativeExample
 */
@RunWith(RobolectricTestRunner.class)
public class GHNativeExample {

	@Test
	public void run() throws Exception {
		// The server binds to the http.proxyPort system property, so that property must be set for
		// the JVM; if it is absent, unboxing its null value throws.
		AdServerStub server = new AdServerStub("stubs/inventory.json");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The plug-in reads its activity from this field, so it has to be set before Load and
		// clickReport are called.
		UnityPlayer.currentActivity = activity;

		// Callbacks are queued so that the test thread can wait for them with a timeout; poll
		// gives null if none arrives within 10 s.
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		MyNative.NativeListener listener = new MyNative.NativeListener() {
			@Override
			public void OnReady(String method, String json, String nativeID, String adtype) {
				events.add(method + " " + json + " " + nativeID + " " + adtype);
			}

			@Override
			public void OnFailed(String method, String nativeID, String adtype) {
				events.add(method + " " + nativeID + " " + adtype);
			}
		};

		MyGHNative ad = new MyGHNative();
		ad.SetID("demo_app", "home_slot", "native");
		ad.SetListener(listener);
		ad.Load(new FrameLayout(activity));
		System.out.println("listener: " + events.poll(10, TimeUnit.SECONDS));
		System.out.println("getJson(): " + ad.getJson());

		ad.showReport(0);
		ad.clickReport(0);
		// clickReport starts a VIEW intent for the click URL; Robolectric records it here instead
		// of launching a browser.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		System.out.println("browser intent: " + intent.getAction() + " " + intent.getCategories() + " " + intent.getDataString());

		// Waiting 1.1 s passes the one-second expiry that isOutdate checks and gives the
		// background tracking GETs time to arrive.
		Thread.sleep(1100);
		System.out.println("tracking hits: " + server.hits());
		System.out.println("isOutdate() after 1.1 s: " + ad.isOutdate());
		ad.destroy();

		// A second ad on another slot; if the inventory lacks that slot, the server replies ret
		// 10003 and OnFailed is expected.
		MyGHNative unknown = new MyGHNative();
		unknown.SetID("demo_app", "no_such_slot", "native");
		unknown.SetListener(listener);
		unknown.Load(new FrameLayout(activity));
		System.out.println("listener: " + events.poll(10, TimeUnit.SECONDS));
		server.stop();
	}
}
