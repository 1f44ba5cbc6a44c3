// Stand-in for Google Play services' advertising ID client, which is not on Maven Central.
// It answers a random UUID made once per process; the game supplies the real one.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final Info INFO = new Info(UUID.randomUUID().toString());

	/**
	 * Never throws here, unlike Google's, which throws when called on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return INFO;
	}

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
