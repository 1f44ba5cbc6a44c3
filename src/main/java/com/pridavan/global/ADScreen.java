/*
 * Shows an ad page in a JavaScript-enabled WebView, loading the intent's "url" extra. A market:
 * link carrying the Constant.CFG_AD_SQ query key is logged as a click by appending it to a JSON
 * list in the Utility settings, and is then handed to an ACTION_VIEW activity; every other link
 * loads in the WebView as usual.
 */
package com.pridavan.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADScreen extends Activity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String pridaVanKey = uri.isHierarchical() ? uri.getQueryParameter(Constant.CFG_AD_SQ) : null;
				if (!"market".equals(uri.getScheme()) || pridaVanKey == null) {
					return false;
				}
				addClickLog(pridaVanKey, uri.getQueryParameter("id"));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
	private void addClickLog(String pridaVanKey, String packageName) {
		Utility util = Utility.getInstance(getApplicationContext());
		try {
			String logStr = util.getConfig(Constant.CFG_CLICK_LOG);
			// A missing or blank log starts empty; a malformed one throws and is caught below, so
			// that click goes unrecorded though the store page still opens.
			JSONObject log = (logStr != null && !logStr.trim().equals("")) ? new JSONObject(logStr) : new JSONObject();
			JSONArray items = log.optJSONArray("item");
			if (items == null) {
				items = new JSONArray();
			}
			String userId = util.getConfig(Constant.CFG_USER_ID);
			JSONObject item = new JSONObject();
			item.put(Constant.CFG_USER_ID, userId != null ? userId : "");
			item.put(Constant.CFG_AD_SQ, pridaVanKey);
			item.put("packageName", packageName);
			item.put(Constant.CFG_TIME, String.valueOf(System.currentTimeMillis() / 1000));
			items.put(item);
			log.put("item", items);
			util.setConfig(Constant.CFG_CLICK_LOG, log.toString());
		} catch (Exception e) {
			Utility.printStackTrace(e);
		}
	}
}
