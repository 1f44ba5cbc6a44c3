/*
 * Names of the keys used with Utility's config storage, such as the user id, the advertising id,
 * the click log and the installed log.
 */
package com.pridavan.global;

public class Constant {
	public static final String CFG_USER_ID = "userId",
							   CFG_AD_SQ = "pridaVanKey",
							   CFG_ADID = "ADID",
							   CFG_CLICK_LOG = "clickLog",
							   CFG_PACKAGE = "package",
							   CFG_CLICK_ITEMS = "clickItems",
							   CFG_INSTALLED_LOG = "installedLog",
							   CFG_TIME = "time";
			
}
