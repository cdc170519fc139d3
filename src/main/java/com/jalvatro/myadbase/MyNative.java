/*
 * Contract for one native ad: the caller sets IDs and a listener, loads, then asks for readiness,
 * expiry and JSON, reports impressions and clicks by ad index, and finally destroys it.
 */
package com.jalvatro.myadbase;

import android.widget.FrameLayout;

public abstract class MyNative {

	public interface NativeListener{
		/**
		 * In MyGHNative, method holds a tag such as GHNative:OnReady, and json is the same text
		 * that getJson returns.
		 */
		void OnReady(String method, String json, String nativeID, String adtype);
		void OnFailed(String method, String nativeID, String adtype);
	}

	protected String appID;
	protected String nativeID;
	protected String adtype;
	protected String json;
	protected boolean isReady = false;
	protected boolean isOutdate = false;
	protected NativeListener listener;

	public void SetListener(NativeListener l)
	{
		listener = l;
	}

	public abstract void SetID(String id, String nid, String ad_type);
	public abstract void Load(FrameLayout adlayout);
	public abstract boolean isReady();
	public abstract boolean isOutdate();
	public abstract String getJson();
	public abstract void destroy();
	public abstract void clickReport(int index);
	public abstract void showReport(int index);
}
