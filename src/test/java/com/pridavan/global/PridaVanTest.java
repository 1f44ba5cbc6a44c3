/*
 * Runs the PridaVanForUnity bridge under Robolectric against an in-process AdServer and checks the
 * forms it posts, the pages it starts, the messages it sends through UnityPlayer and what it
 * leaves in the Utility settings. Each test gets a new server whose URL replaces Utility.API_URL,
 * a cleared Utility singleton and message list, and an AsyncTask executor that runs work at once
 * on the calling thread, so posts happen inside the starting call while main-thread results wait
 * until the main looper idles.
 */
package com.pridavan.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import adserver.AdServer;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PridaVanTest {
	private AdServer server;
	private Activity game;
	private PridaVanForUnity unity = new PridaVanForUnity();
	private Utility util;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		Utility.API_URL = server.getApiUrl();
		// Without this reset getInstance could return an instance kept from an earlier test, bound
		// to that test's activity.
		Utility.instance = null;
		UnityPlayer.messages.clear();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		unity.setContext(game);
		unity.setUser("player1");
		util = Utility.getInstance(game);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private List<Map<String, String>> requests(String mode) {
		return server.requests.stream().filter(request -> mode.equals(request.get("mode"))).collect(Collectors.toList());
	}

	/**
	 * Idles the main looper so queued work runs, then takes and consumes the next intent started
	 * from the game, giving its url extra or null.
	 */
	private String startedUrl() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(game).getNextStartedActivity();
		return started == null ? null : started.getStringExtra("url");
	}

	/**
	 * Adds a click entry age seconds old with the field names ADScreen writes, then installs
	 * either that package or one named "other" in the shadow package manager, so only offers
	 * marked installed can be found.
	 */
	private void clickLog(String packageName, long age, boolean installed) throws Exception {
		String logStr = util.getConfig(Constant.CFG_CLICK_LOG);
		JSONObject log = new JSONObject(logStr == null ? "{\"item\":[]}" : logStr);
		log.getJSONArray("item").put(new JSONObject().put("userId", "player1").put("pridaVanKey", "key-" + packageName)
				.put("packageName", packageName).put("time", "" + (System.currentTimeMillis() / 1000 - age)));
		util.setConfig(Constant.CFG_CLICK_LOG, log.toString());
		PackageInfo info = new PackageInfo();
		info.packageName = installed ? packageName : "other";
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	private void packageAdded() {
		game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.offer")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initJoinsShowsFrontAdAndTellsUnity() {
		unity.init();
		assertEquals(1, requests("join").size()); // before the main looper runs
		// The server builds the front URL from the posted key, which is the game's package name.
		assertEquals(server.getApiUrl().replace("api/", "pages/front?key=") + game.getPackageName(), startedUrl());
		Map<String, String> join = requests("join").get(0);
		assertEquals(game.getPackageName(), join.get("key"));
		assertEquals("player1", join.get("userId"));
		assertEquals(util.getConfig(Constant.CFG_ADID), join.get("ADID"));
		assertEquals("[PridaVanManager OnShow ]", UnityPlayer.messages.toString());
	}

	@Test
	public void offerWallNeedsAdvertisingId() {
		// Before init the offer wall only shows a toast and starts nothing; after init, once
		// startedUrl has taken the front page, it opens the offer wall page.
		unity.showOfferWall();
		assertEquals("사용자 정보를 확인할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(startedUrl());
		unity.init();
		startedUrl();
		unity.showOfferWall();
		assertEquals("http://global.adnetwork.example/offerwall/", startedUrl());
	}

	@Test
	public void checkInstallAdReportsInstalledOffersOnce() throws Exception {
		util.setConfig(Constant.CFG_ADID, "adid-1");
		clickLog("com.offer", 60, true);
		clickLog("com.offer", 30, true);
		clickLog("com.old", 2 * 86400, false);
		clickLog("com.waiting", 60, false);
		// From these four entries the check posts packageAdded once and sends one OnPresent,
		// removing both com.offer entries and the two-day-old com.old while keeping com.waiting.
		unity.checkInstallAd();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, requests("packageAdded").size());
		// The OnPresent payload is the server's packageAdded answer: packageName, pridaVanKey and
		// userId.
		assertEquals("[PridaVanManager OnPresent {\"packageName\":\"com.offer\",\"pridaVanKey\":\"key-com.offer\",\"userId\":\"player1\"}]", UnityPlayer.messages.toString());
		assertEquals("", util.getConfig(Constant.CFG_INSTALLED_LOG));
		JSONArray left = new JSONObject(util.getConfig(Constant.CFG_CLICK_LOG)).getJSONArray("item");
		assertEquals(1, left.length());
		assertEquals("com.waiting", left.getJSONObject(0).getString("packageName"));
	}

	@Test
	public void packageAddedBroadcastRunsInstallCheck() throws Exception {
		util.setConfig(Constant.CFG_ADID, "adid-1");
		clickLog("com.offer", 60, true);
		// The broadcast alone, without a call to checkInstallAd, runs the check.
		packageAdded();
		assertEquals(1, requests("packageAdded").size());
		assertTrue(UnityPlayer.messages.toString().contains("OnPresent {\"packageName\":\"com.offer\""));
	}

	@Test
	public void destroyShowsCloseAdReportsPlayAndStopsReceiver() throws Exception {
		unity.init();
		startedUrl();
		unity.destroy();
		assertTrue(startedUrl().endsWith("/pages/close?key=" + game.getPackageName()));
		Map<String, String> play = requests("play").get(0);
		assertTrue(Integer.parseInt(play.get("createTime")) <= Integer.parseInt(play.get("destroyTime")));
		// After destroy, an installed offer followed by a broadcast produces no packageAdded post.
		clickLog("com.offer", 60, true);
		packageAdded();
		assertEquals(0, requests("packageAdded").size());
	}

	@Test
	public void adScreenLoadsPageAndLogsOfferClicks() throws Exception {
		ADScreen screen = Robolectric.buildActivity(ADScreen.class, new Intent().putExtra("url", "http://127.0.0.1/wall")).setup().get();
		// setContentView was given the WebView itself, so it is the only child of the content
		// frame.
		WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1/wall", shadowOf(webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(webView).getWebViewClient();

		long now = System.currentTimeMillis() / 1000;
		for (String name : new String[] {"one", "two"}) {
			String link = "market://details?id=com." + name + "&pridaVanKey=key-" + name;
			assertTrue(client.shouldOverrideUrlLoading(webView, link));
			Intent store = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW + " " + link, store.getAction() + " " + store.getDataString());
		}
		// A link that is not market: returns false and starts nothing.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/other"));
		assertNull(shadowOf(screen).getNextStartedActivity());

		JSONArray items = new JSONObject(util.getConfig(Constant.CFG_CLICK_LOG)).getJSONArray("item");
		for (int i = 0; i < 2; i++) {
			// time is the current second, so it is removed before the whole-array compare and only
			// checked to lie within five seconds of now.
			assertTrue(Math.abs(Long.parseLong((String) items.getJSONObject(i).remove("time")) - now) <= 5);
		}
		assertEquals("[{\"userId\":\"player1\",\"pridaVanKey\":\"key-one\",\"packageName\":\"com.one\"},"
				+ "{\"userId\":\"player1\",\"pridaVanKey\":\"key-two\",\"packageName\":\"com.two\"}]", items.toString());
	}
}
