/*
 * Callbacks fired when an ad screen opens and for each reported install.
 */
package com.pridavan.global;

public interface ADListener {
	void onPresent(String itemInfo);
	void onShow();
}
