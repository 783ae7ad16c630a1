package com.lorvirix.mtu_abookn;

import com.loopj.android.http.PersistentCookieStore;

/**
 * Session values of the signed-in user, shared by twopass_main and XidPreference.
 */
public class Xidstory_main {
	static String xidid, xidpass, xidname, did, xiddeptnm, mac_id, mac_name;
	// The site id that twopass_main sends as SID
	static String sitename = "mtu";
	static String ACCESS_TOKEN;
	static int studentgubun;
	static PersistentCookieStore myCookieStoremain, tempCookieStoremain;
}
