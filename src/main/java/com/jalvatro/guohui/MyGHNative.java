/*
 * Adapts DownloadImageMulti to MyNative. Load starts a download on the UI thread using the IDs
 * from SetID, so SetID must be called first. Its callbacks set json and isReady and notify the
 * listener. isOutdate compares the load time with the current time, and the report methods forward
 * ad indexes to the task while it exists.
 */
package com.jalvatro.guohui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.jalvatro.myadbase.MyNative;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyGHNative extends MyNative {

	private DownloadImageMulti infoSet;
	private Date curDate;
    /**
     * Indexes already counted as shown, so the show analytics event fires once per index while the
     * impression report is forwarded every time.
     */
    private List<Integer> listShow = new ArrayList<Integer>();
	
	@Override
	public void Load(final FrameLayout adlayout) {
		
		Activity activity = UnityPlayer.currentActivity;
		// AsyncTask.execute must be invoked from the UI thread.
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {

				infoSet = new DownloadImageMulti(appID, nativeID, getAdSize(), "http://ads.example:8001/api/v1",3000);
				infoSet.FreedomLoadTask(new DownloadImageMulti.FreedomCallback() {
					
					@Override
					public void success() {

						if(infoSet != null)
						{
							json = infoSet.getJson(adtype);
							// A successful download whose JSON cannot be built still reports
							// failure; the success time is recorded for checkTime.
							if(!json.equals("error")){
								
								isReady = true;
								curDate = new Date(System.currentTimeMillis());
								listener.OnReady("GHNative:OnReady",json,nativeID,adtype);
							}else{
								
								listener.OnFailed("GHNative:OnFailed",nativeID,adtype);
							}
							
						}else{
							
							listener.OnFailed("GHNative:OnFailed",nativeID,adtype);
						}
					}
					
					@Override
					public void fail(String reason) {

						// On failure the task is destroyed and dropped, so the report methods do
						// nothing until the next Load.
						if(infoSet != null){
							infoSet.destroy();
						}
						infoSet = null;
						
						listener.OnFailed("GHNative:OnFailed",nativeID,adtype);
					}
				});
				infoSet.execute();
			}
		});

	}

	private String getAdSize(){
		
		DisplayMetrics metric = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screenWidth = metric.widthPixels;
		// Height follows a 16:9 ratio of the width: 1080 wide gives 607.5, which is truncated and
		// sent as 1080x607.
		int screenHeight = (int)((9.0f * screenWidth ) / 16.0f );
		
		return screenWidth+ "x" + screenHeight;
	}
	
	private void checkTime(){
		
		if(curDate == null)
		{
			return;
		}
		
		Date endDate = new Date(System.currentTimeMillis());
		
		// Once a second or more has passed since the last success, isOutdate is set; it is never
		// reset here, and with no load yet it keeps its value.
		if((endDate.getTime()-curDate.getTime())	>= (1*1000))
		{
			//超过1秒
			isOutdate = true;
		}
		
	}
	
	
	
	@Override
	public void SetID(String id, String nid, String ad_type) {

		appID = id;
		nativeID = nid;
		adtype = ad_type;
	}

	@Override
	public boolean isReady() {
		return isReady;
	}

	@Override
	public boolean isOutdate() {

		checkTime();
		
		return isOutdate;
	}

	@Override
	public String getJson() {
		return json;
	}

	@Override
	public void destroy() {

		if(infoSet != null)
		{
			infoSet.destroy();
		}
		infoSet = null;

		// listShow becomes null, so showReport after destroy relies on infoSet also being null to
		// avoid touching it.
		listShow.clear();
		listShow = null;
	}

	@Override
	public void clickReport(int index) {

		if(infoSet != null)
		{
			MobclickAgent.onEvent(UnityPlayer.currentActivity, "API_CLICK", "native_visible");
			infoSet.onClick(index);
		}
	}

	@Override
	public void showReport(int index) {
 
		if(infoSet != null)
		{
			if (!listShow.contains(index)) {
                listShow.add(index);			    
				MobclickAgent.onEvent(UnityPlayer.currentActivity, "API_SHOW", "native_visible");
            }
			infoSet.onShow(index);
		}
	}

}
