/*
 * Keeps one shared helper, made by the first getInstance call with that call's context, that
 * stores string settings in the private "pridaVan" preferences file and posts form-encoded
 * requests to the ad API. getDefaultParams supplies the user, advertising ID and version fields,
 * and requestServer returns the response body, or null on any failure. Debug output is printed
 * only when PridaVan.IS_DEBUG is set.
 */
package com.pridavan.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class Utility {
	protected static String API_URL = "http://global.adnetwork.example/api/";
	static Utility instance;
	private Context context;
	private SharedPreferences preferences;

	private Utility(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("pridaVan", Context.MODE_PRIVATE);
	}
	/**
	 * Later calls ignore their context argument; the tests set instance to null to bind a new one.
	 */
	public static synchronized Utility getInstance(Context context) {
		if (instance == null) {
			instance = new Utility(context);
		}
		return instance;
	}
	public static void log(String message) {
		if (PridaVan.IS_DEBUG) {
			Log.d("PridaVan", message);
		}
	}
	public static void printStackTrace(Exception e) {
		if (PridaVan.IS_DEBUG) {
			e.printStackTrace();
		}
	}
	public void setConfig(String key, String value) {
		// commit writes before returning, so the value is on disk even if the process ends soon
		// after.
		preferences.edit().putString(key, value).commit();
	}
	public String getConfig(String key) {
		return preferences.getString(key, null);
	}
	public String getUUID() {
		String uuid = getConfig("UUID");
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			setConfig("UUID", uuid);
		}
		return uuid;
	}
	/**
	 * A setting never stored gives a null value here, and requestServer leaves that field out of
	 * the form.
	 */
	public HashMap<String, String> getDefaultParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userId", getConfig(Constant.CFG_USER_ID));
		params.put("ADID", getConfig(Constant.CFG_ADID));
		params.put("version", PridaVan.VERSION);
		return params;
	}
	public String getApiUrl() {
		return API_URL;
	}
	public String connect(String url, HashMap<String, String> params) {
		return requestServer(url, params);
	}
	public static String requestServer(String url, HashMap<String, String> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (param.getValue() != null) {
					if (form.length() > 0) form.append('&');
					form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// The \A delimiter matches only at the start of input, so one next() returns the whole
			// body; an empty body has no token and gives an empty string.
			Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			String body = in.hasNext() ? in.next() : "";
			in.close();
			return body;
		} catch (Exception e) {
			// Errors such as an HTTP error status, which makes getInputStream throw, or a null
			// params map are logged here and turned into a null result.
			log("requestServer failed : " + url);
			printStackTrace(e);
			return null;
		}
	}
	public boolean isPackageInstalled(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
