// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which no registry serves.
// It prints each message sent to the game and keeps it for the tests; the game supplies the real one.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static final List<String> messages = new ArrayList<String>();

	/**
	 * Only records the line here; Unity's delivers it to the named GameObject's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + " " + method + " " + message;
		System.out.println("UnityPlayer.UnitySendMessage: " + line);
		messages.add(line);
	}
}
