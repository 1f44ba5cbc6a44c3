/*
 * Runs an ad session for a host app. The constructor saves the package name and registers a
 * receiver for package changes. init fetches an advertising id off the main thread, joins the
 * server, stores the front and close ad URLs, opens the front one and then calls checkInstallAd.
 * checkInstallAd matches a stored click log against installed packages, reports new installs to
 * the server, queues the responses in an installed log and hands them to the listener on the main
 * thread. State is shared through Utility config keys, and destroy unregisters the receiver and
 * reports the session's start and end times.
 */
package com.pridavan.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PridaVan {
	protected static boolean IS_DEBUG = true;
	public static final String VERSION = "1.2";
	private PackageReceiver packageReceiver;
	private Context context;
	private Utility util;
	/**
	 * Session start in whole seconds, sent by destroy as createTime.
	 */
	private int createTime;
	private String key;
	private ADListener adListener;
	@SuppressWarnings("deprecation")
	public void setUser(String userId){
		this.util.setConfig(Constant.CFG_USER_ID, userId);
	}
	@SuppressWarnings("deprecation")
	public PridaVan(ContextWrapper context){
		Utility.log("PridaVan.init();");
		// Permits network and disk work on the calling thread, so synchronous calls such as the
		// one in destroy are not stopped by StrictMode there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
			StrictMode.setThreadPolicy(policy); 
		}
		
		this.context = context;
		this.util = Utility.getInstance(context.getBaseContext());

		// Dividing by 1000.0 and casting truncates to whole seconds, so 1500 ms gives 1.
		this.createTime = (int) (System.currentTimeMillis()/ 1000.0);
		// The host package name becomes the key sent with every request from this class.
		this.key = context.getPackageName();
		this.util.setConfig("key", this.key);
		///packageReceiver 생성 및 등록
		this.packageReceiver  = new PackageReceiver();
		IntentFilter pif = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		pif.addAction(Intent.ACTION_PACKAGE_REMOVED);
		pif.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, so without this scheme the filter would match
		// none of them.
		pif.addDataScheme("package");
		// destroy on this same instance is what unregisters the receiver.
		this.context.registerReceiver(this.packageReceiver, pif);
	}
	public void init(){
		AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>(){
			@SuppressWarnings("deprecation")
			@Override
			protected String doInBackground(Void... params) {
				String ADID = null;
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
					ADID = util.getUUID();
				}else{
					try {
						// This call blocks, so it sits in doInBackground. On any failure ADID
						// stays null, and null is then stored.
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
						if (adInfo != null){
							ADID = adInfo.getId();
						}
					} catch (Exception e) {
						util.printStackTrace(e);
					}
				}
				// The value is stored even when null. Later ADID checks in showAd and
				// checkInstallAd then fail and skip their work.
				util.setConfig(Constant.CFG_ADID, ADID);
				Utility.log("Set ADID ; "+ADID);
				HashMap<String, String> httpParams = util.getDefaultParams();
				httpParams.put("mode", "join");
				httpParams.put("key", key);
				
				return util.connect(util.getApiUrl(), httpParams);
			}

			@Override
			protected void onPostExecute(String response) {
				Utility.log("ADID : "+util.getConfig(Constant.CFG_ADID));
				// A null or empty response skips parsing, but checkInstallAd still runs below.
				if(response !=null && !response.equals("")){
					try{
						JSONObject json = new JSONObject(response);
						// getString throws if either key is missing, so neither URL is stored and
						// no ad is shown.
						String front = json.getString("front");
						String close = json.getString("close");
						util.setConfig("front", front);
						util.setConfig("close", close);
						if(front != null && !front.equals("")){
							showAd(front);
						}
					}catch(Exception e){
						util.printStackTrace(e);
					}
				}
				// Runs whatever the join outcome, so queued install reports are processed on every
				// init.
				checkInstallAd();
			}
			
		};
		at.execute();
	}
	/**
	 * Opens ADScreen only once an advertising id is stored. Otherwise it shows a long toast and
	 * the listener is not told.
	 */
	private void showAd(String url){
		String ADID = util.getConfig(Constant.CFG_ADID);
		if(ADID != null && !ADID.equals("")){
	        Intent intent = new Intent();
	        intent.setClass(context.getApplicationContext(), ADScreen.class);
	        intent.putExtra("url", url);
	        context.startActivity(intent);
	        if (adListener != null) adListener.onShow();
		}else{
	        Toast.makeText(context, "사용자 정보를 확인할 수 없습니다.", Toast.LENGTH_LONG).show();
		}
	}
	public void showOfferWall(){
		this.showAd("http://global.adnetwork.example/offerwall/");
	}
	public void setAdLintener(ADListener adListener){
		this.adListener = adListener;
	}
	public ADListener getAdListener(){
        return this.adListener;
	}
	public void checkInstallAd(){
		// Needs a stored advertising id. The server reporting runs in the background, then the
		// queued results are delivered on the main thread.
		if(util.getConfig(Constant.CFG_ADID) != null && !util.getConfig(Constant.CFG_ADID).equals("")){
			AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {
					_checkInstallAd();
					return "";
				}
				@Override
				protected void onPostExecute(String temp) {
					try{
						String installedLog = util.getConfig(Constant.CFG_INSTALLED_LOG);
						if(installedLog != null && !installedLog.trim().equals("")){
							JSONArray installedItem = new JSONObject(installedLog).getJSONArray("item");
							for(int i =0; i<installedItem.length(); i++){
								// A listener must be set here: with none, this call throws, the
								// catch logs it and the log is kept.
								adListener.onPresent(installedItem.getString(i));
							}
							// The log is cleared only after every entry is delivered. A failure
							// partway keeps the whole log, so earlier entries are delivered again
							// on a later call.
							util.setConfig(Constant.CFG_INSTALLED_LOG, "");
						}
					}catch(Exception e){
						util.printStackTrace(e);
					}
				}
			};
			at.execute();
		}else{
			Utility.log("checkInstallAd : Not Set ADID");
		}
		
	}
	/**
	 * Rewrites the click log. An entry older than a day is dropped, an entry whose package is now
	 * installed is reported and dropped, and any other entry is kept.
	 */
	private void _checkInstallAd(){
		Utility.log("checkInstallAd()");
		String logStr = util.getConfig(Constant.CFG_CLICK_LOG);
		if(logStr != null && !logStr.trim().equals("")){
			try{
				logStr = logStr.trim();
				JSONObject log = new JSONObject(logStr);
				JSONArray items = log.getJSONArray("item");
				JSONArray newItems = new JSONArray();
				ArrayList<String> installedPackage = new ArrayList<String>();
				Utility.log("Exists Install log --------------");
				Utility.log(logStr);
				for(int i=0; i<items.length(); i++){
					JSONObject item = items.getJSONObject(i);
					String userId = item.getString("userId");
					String pridaVanKey = item.getString("pridaVanKey");
					String packageName = item.getString("packageName");
					String logTime = item.getString("time");
					// Entries more than 86400 seconds older than now are dropped unreported. For
					// example, at now=200000 a time of 100000 is dropped, since 100000 < 113600.
					if(Integer.parseInt(logTime, 10) < System.currentTimeMillis() / 1000 - 86400){
						Utility.log("Old log deleted : " + packageName);
					}else if(util.isPackageInstalled(packageName)){
						boolean hasInstalledPackage = false;
						// Several entries can name the same package. This list allows one
						// packageAdded request per package in a pass, while every matching entry
						// still leaves the log.
						for(int j = 0; j<installedPackage.size();j++){
							if(packageName.equals(installedPackage.get(j))){
								hasInstalledPackage = true;
								break;
							}
						}
						if(!hasInstalledPackage){
							installedPackage.add(packageName);
							HashMap<String, String> params = util.getDefaultParams();
							params.put("mode", "packageAdded");
							params.put("key", key);
							params.put("packageName", packageName);
							params.put("pridaVanKey", pridaVanKey);
							params.put("userId", userId);
							// This request is synchronous, which is why the method only runs
							// inside doInBackground.
							String response = Utility.requestServer(util.getApiUrl(), params);
							if(response !=null && !response.equals("")){
								try{
									// Without a listener the report is still sent, but its
									// response is discarded.
									if(adListener != null){
										String installedLog = util.getConfig(Constant.CFG_INSTALLED_LOG);
										JSONObject iLog;
										if(installedLog != null && !installedLog.trim().equals("")){
											iLog = new JSONObject(installedLog);
										}else{
											iLog = new JSONObject();
											iLog.put("item", new JSONArray());
										}
										JSONArray installedItem = iLog.getJSONArray("item");
										// The response must parse as a JSON object, or the catch
										// skips queuing it. Its click entry is still removed.
										installedItem.put(new JSONObject(response));
										iLog.put("item", installedItem);
										util.setConfig(Constant.CFG_INSTALLED_LOG, iLog.toString());
									}
								}catch(Exception e){
									util.printStackTrace(e);
								}
							}
						}
					}else{
						newItems.put(item);
					}
				}
				// Saving only the kept entries stops reported or expired clicks from being
				// processed again.
				log.remove("item");
				log.put("item", newItems);
				util.setConfig(Constant.CFG_CLICK_LOG, log.toString());
			}catch(Exception e){
				// If the log can't be parsed, the stored click log stays unchanged.
				e.printStackTrace();
			}
		}else{
			Utility.log("Install log is empty");
		}
	}
	
	/**
	 * Unregisters the receiver and opens the close ad if one is stored. It then reports the
	 * session synchronously on the calling thread, sending start and end times in seconds.
	 */
	public void destroy(){
		Utility.log("PridaVan.destroy();");
		if(this.packageReceiver != null){
			// unregisterReceiver throws for a receiver that is not registered, so destroy runs
			// once per instance.
			this.context.unregisterReceiver(this.packageReceiver);
		}
		String close = util.getConfig("close");
		if(close != null && !close.equals("")){
			showAd(close);
		}
		HashMap<String, String> httpParams = this.util.getDefaultParams();
		httpParams.put("mode", "play");
		httpParams.put("key", this.key);
		httpParams.put("createTime", this.createTime+"");
		
		int destroyTime = (int) (System.currentTimeMillis()/ 1000.0);
		httpParams.put("destroyTime", destroyTime+"");
		util.connect(util.getApiUrl(), httpParams);
	}
	public class PackageReceiver extends BroadcastReceiver {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Applies the same permissive policy on the thread that delivers the broadcast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
				StrictMode.setThreadPolicy(policy); 
			}
			String action = intent.getAction();
			// The data URI is package:<name>, so the scheme-specific part is the package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				Utility.log("Package Added : " + packageName);
				// Only installs trigger a check; removals and replacements are just logged.
				checkInstallAd();
			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Utility.log("Package Removed : " + packageName);
			} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				Utility.log("Package Replaced : " + packageName);
			}
		}
	}
}
