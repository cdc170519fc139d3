/*
 * Request body for an ad load, with field names matching the app_id and slot_id keys that
 * AdServerStub reads.
 */
package com.jalvatro.guohui;

class RequestDate {

	private String app_id;
	private String slot_id;
	private String ad_size;
	private String package_name;

	public RequestDate(String appID, String slotID, String adSize, String packageName)
	{
		app_id = appID;
		slot_id = slotID;
		ad_size = adSize;
		package_name = packageName;
	}
}
