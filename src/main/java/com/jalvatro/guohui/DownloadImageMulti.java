/*
 * Fetches a list of ads from a server by POSTing JSON that describes the app and slot, then picks
 * one image URL per ad at random and reports the outcome through a FreedomCallback. The callback
 * must be set with FreedomLoadTask before execute(), because doInBackground calls success or fail
 * directly on the worker thread. After success, getJson builds the image list for the caller, and
 * onShow and onClick send an ad's tracking URLs by its index in the parsed list. The parsed
 * response in getDate is shared state that destroy clears, after which onShow and onClick do
 * nothing.
 */
package com.jalvatro.guohui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DownloadImageMulti extends AsyncTask<String,Void,String> {

	public interface FreedomCallback{
		void success();
		void fail(String reason);
	}

	/**
	 * The request body is built inside fetchInfo and kept here so that destroy can drop it.
	 */
	private RequestDate requestDate;
	
	private String appID;
	private String slotID;
	private String adSize;
	private String serverUrl;
	/**
	 * Timeout in milliseconds for image downloads; -1 leaves the connection's defaults in place.
	 */
	private int timeOut = -1;
	
	/**
	 * Holds one chosen image URL per ad, in ad-list order, so getJson entries line up with the
	 * indexes that onShow and onClick take.
	 */
	private String[] url_image;
	private String netcontent;
	/**
	 * Parsed server response; it stays null unless ret is 0, msg is ok and ad_list has entries.
	 */
	private GetDate getDate;
	
	
	private FreedomCallback callback;
	public void FreedomLoadTask(FreedomCallback cb)
	{
		callback = cb;
	}
	
	
	public DownloadImageMulti(String id,String slot,String size,String url)
	{
		appID = id;
		slotID = slot;
		adSize = size;
		serverUrl = url;
	}
	
	
	public DownloadImageMulti(String id,String slot,String size,String url ,int to)
	{
		appID = id;
		slotID = slot;
		adSize = size;
		serverUrl = url;
		timeOut = to;
	}
	
	public void stop()
	{
		// Only a task that is running and not yet cancelled is cancelled, and cancel(true) may
		// interrupt the worker thread.
		if(!this.isCancelled() && this.getStatus() == Status.RUNNING)
		{
			this.cancel(true);
		}
	}
	
	public void destroy()
	{
		callback    = null;
		requestDate = null;
		getDate     = null;
		url_image   = null;
	}
	
	public void onClick(int index)
	{
		if(getDate != null)
		{
			// The index must lie within the ad list; with 3 ads only 0 to 2 are acted on, and
			// anything else is ignored.
			if(index >= 0 && index <= getDate.getAd_list().size()-1)
			{
				// The click tracking URL is reported before the browser is opened on the ad's
				// click URL.
				String clk = getDate.getAd_list().get(index).getTrack().getClk();
				MyGuohuiReport.date_report(clk);
				
				String url = getDate.getAd_list().get(index).getClick_url();
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				it.addCategory(Intent.CATEGORY_BROWSABLE);
				UnityPlayer.currentActivity.startActivity(it);
			}
		}
	}
	
	public void onShow(int index)
	{
		if(getDate != null)
		{
			if(index >= 0 && index <= getDate.getAd_list().size()-1)
			{
				String imp = getDate.getAd_list().get(index).getTrack().getImp();
				MyGuohuiReport.date_report(imp);
			}
		}
	}
	
	
	public String getJson(String adtype)
	{
		try {
			JSONObject root = new JSONObject();				
			JSONArray images = new JSONArray();
			// Produces an object keyed by adtype that holds an array of imageUrl entries; an ad
			// without images contributes an empty string.
			for(int i=1;i<=url_image.length;i++)
			{
				JSONObject image = new JSONObject();
				image.put("imageUrl", url_image[i-1]);
				images.put(image);
			}
			root.put(adtype, images);
			return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This literal is returned only when a JSON put fails, and callers compare against it.
		return "error";
	}
	
	@Override
	protected String doInBackground(String... params)
	{
		if (isCancelled())
		{
			return null;
		}
		
		// There are three outcomes: no content (network or server error) fails, content without a
		// parsed ad list fails, and otherwise success is reported.
		try {
			//网络连接
			netcontent = fetchInfo(serverUrl);
			
		} catch (IOException e) {
			//网络连接出错
			netcontent = null;
			e.printStackTrace();
		}
		
		//连接失败
		if(netcontent == null)
		{
			if(callback != null)
			{
				callback.fail("download json fail");
			}
		}else if(getDate != null){
			
			if(getDate.getAd_list().size() == 0){
				
				if(callback != null)
				{
					callback.fail("download json fail");
				}
			}else{
			
				//图片列表
				url_image = new String[getDate.getAd_list().size()];
				
				
				for(int i=1;i<=getDate.getAd_list().size();i++)
				{
					//每个图片网址
					String[] imageSrc = getDate.getAd_list().get(i-1).getImage_src();
					
					String title = getDate.getAd_list().get(i-1).getTitle();
					//随机选取下载的图片
					if(imageSrc == null)
					{
						url_image[i-1] = "";
					}else{
						Random rand = new Random(); 
						// Adding 1 and then subtracting 1 picks an index from 0 to n-1; with 3
						// sources tmp is 1 to 3 and the index is 0 to 2.
						int tmp = rand.nextInt(imageSrc.length) + 1; 
						url_image[i-1] = imageSrc[tmp-1];
					}
				}
				
				if(callback != null)
				{
					callback.success();
				}
			}
		}else{
			if(callback != null)
			{
				callback.fail("download json fail");
			}
		}
		
		// Results reach the caller only through the callback, because onPostExecute only calls the
		// superclass.
		return netcontent;
	}

		
	@Override
	protected void onPostExecute(String content)
	{
		super.onPostExecute(content);
		
	}
	
		
	
	private String fetchInfo(String url) throws IOException {

		String content = null;
		
		URL requestUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)requestUrl.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("Content-Type","application/json; charset=UTF-8");
		// Fixed 3-second connect and read limits apply here regardless of timeOut.
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(3000);
		conn.connect();
		
		// The body is written after connect; on a write error the connection is dropped and the
		// error rethrown, and the stream is closed in every case.
		DataOutputStream osr = new DataOutputStream(conn.getOutputStream());
		try {
			//发送请求参数
			requestDate = GuohuiTools.getAppInfo(UnityPlayer.currentActivity,appID,slotID,adSize);
			String jd = GsonUtils.GsonString(requestDate);
			osr.writeBytes(jd);

			osr.flush(); 
		} catch (IOException | RuntimeException e) {
			conn.disconnect();
			throw e;
		} finally {
			osr.close();
		}
		
		
		// Any status other than 200 leaves content null, which doInBackground treats as a failure.
		if(conn.getResponseCode() == 200)
		{
			InputStream is = conn.getInputStream();
			content = GuohuiTools.read(is);
			
			try {
				JSONObject js = new JSONObject(content);
				int ret = js.getInt("ret");
				String msg = js.getString("msg");
				
				// Only ret 0 together with msg ok counts as success; every other ret code, listed
				// or not, nulls content, and so does malformed JSON.
				if(ret == 0 && msg.equals("ok"))
				{
					JSONArray ad_list = js.getJSONArray("ad_list");
					if(ad_list !=null && ad_list.length()!=0)
					{
						// The whole response is mapped onto GetDate only when ad_list has entries;
						// otherwise content stays non-null while getDate stays null, which ends in
						// fail.
						getDate = GsonUtils.GsonToBean(content, GetDate.class);
					}
					
				}else if(ret == 10001){ 
					//系统错误
					content = null;
				}else if(ret == 10002){ 
					//应用ID错误
					content = null;
				}else if(ret == 10003){
					//广告位ID错误
					content = null;
				}else if(ret == 10004){
					//广告位状态为下线
					content = null;
				}else if(ret == 10005){
					//广告位状态为删除
					content = null;
				}else if(ret == 10006){
					//系统维护中
					content = null;
				}else if(ret == 10007){
					//此app当前为非激活状态
					content = null;
				}else if(ret == 500){
					//系统错误 
					content = null;
				}else{
					//未知错误
					content = null;
				}
			} catch (JSONException e) {
				
				content = null;
				e.printStackTrace();
			}
			
		}
		
		return content;
	}
	
	
	/**
	 * Downloads each URL in order and decodes it, skipping bytes that don't decode; it returns
	 * null when nothing decodes or any exception occurs, so one failed download drops the whole
	 * list.
	 */
	private ArrayList<Bitmap> fetchImages(String[] url) throws IOException 
	{ 
		ArrayList<Bitmap> bitList = new ArrayList<Bitmap>();
		try { 
			for(int i=0;i<=url.length-1;i++)
			{
				URL myFileUrl = new URL(url[i]); 
				URLConnection conn = myFileUrl.openConnection();
				if(timeOut != -1)
				{
					conn.setReadTimeout(timeOut); 
					conn.setConnectTimeout(timeOut);
				}
			
				InputStream is = conn.getInputStream();
				byte[] bytes = toByteArray(is); 
				Bitmap bitmap = BitmapFactory.decodeByteArray( bytes, 0, bytes.length);
				if(bitmap != null)
				{
					bitList.add(bitmap);
				}
			
				is.close(); 
			}

			if(bitList.size()>0)
			{
				return bitList;
			}else{
				
				bitList.clear();
				return null;				
			}
		}catch (Exception e)
		{ 
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	
	
	/**
	 * Reads the stream into memory in 4096-byte chunks until read returns -1; the caller closes
	 * the stream.
	 */
	private byte[] toByteArray(InputStream input) throws IOException 
	{ 
		  ByteArrayOutputStream output = new ByteArrayOutputStream(); 
		  byte[] buffer = new byte[4096]; 
		  int n = 0; 
		  while (-1 != (n = input.read(buffer))) 
		  { 
			  output.write(buffer, 0, n); 
		  } 
		  
		  return output.toByteArray(); 
	}

	
}
