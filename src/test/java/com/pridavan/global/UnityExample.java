package com.pridavan.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.AdServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The start: plays the Unity game's part against the stand-in ad server (mvn -q test -Dtest=UnityExample).
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * One thread runs tasks in order, which settle relies on.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();

	// Lets the AsyncTask work and the main looper finish; init's task starts the install check's task.
	private void settle() throws Exception {
		// Each round can queue a further task from the looper, so one pass is not enough; three
		// covers the init-to-install-check chain.
		for (int round = 0; round < 3; round++) {
			// Waiting on an empty task waits for every task submitted before it.
			background.submit(() -> {}).get();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void playGame() throws Exception {
		AdServer server = new AdServer();
		Utility.API_URL = server.getApiUrl();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();

		PridaVanForUnity pridaVan = new PridaVanForUnity();
		pridaVan.setContext(game);
		pridaVan.setUser("player-1");
		pridaVan.init();
		settle();
		pridaVan.showOfferWall();
		pridaVan.checkInstallAd();
		settle();
		pridaVan.destroy();
		settle();
		server.stop();
	}
}
