/*
 * Helpers for an ad request: one builds the request body from the activity's package name, the
 * other drains a stream into a UTF-8 string.
 */
package com.jalvatro.guohui;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class GuohuiTools {

	public static RequestDate getAppInfo(Activity activity, String appID, String slotID, String adSize)
	{
		return new RequestDate(appID, slotID, adSize, activity.getPackageName());
	}

	public static String read(InputStream is) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1)
		{
			output.write(buffer, 0, n);
		}
		// The stream it was handed is closed here, so callers must not read from it again.
		is.close();
		return output.toString("UTF-8");
	}
}
