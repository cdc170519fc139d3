/*
 * Sends a tracking URL as a fire-and-forget GET on its own thread, so the caller never waits on
 * the network.
 */
package com.jalvatro.guohui;

import java.net.HttpURLConnection;
import java.net.URL;

class MyGuohuiReport {

	public static void date_report(final String url)
	{
		if(url == null || url.isEmpty())
		{
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
					try {
						conn.setConnectTimeout(3000);
						conn.setReadTimeout(3000);
						// Reading the status is what sends the request; the body is ignored, and
						// any failure, including the 3 s timeouts, is only printed.
						conn.getResponseCode();
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
