/*
 * Checks XidPreference against Robolectric's application: typed settings with defaults, the user
 * session written by put_main_value and read back into Xidstory_main's static fields, and the
 * saved cookie copied into Xidstory_main's two cookie stores.
 */
package com.lorvirix.mtu_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XidPreferenceTest {
	final XidPreference pref = new XidPreference(RuntimeEnvironment.getApplication());

	/**
	 * Keys cookies by name; a later cookie of the same name replaces an earlier one, so a
	 * duplicate would lower the size counted in the last test.
	 */
	static Map<String, Cookie> byName(Iterable<Cookie> cookies) {
		Map<String, Cookie> map = new HashMap<>();
		for (Cookie c : cookies) {
			map.put(c.getName(), c);
		}
		return map;
	}

	@Test
	public void settingsKeepEachTypeAndFallBackToTheDefault() {
		pref.put("s", "text");
		pref.put("i", 7);
		pref.put("b", true);
		assertEquals("text", pref.getValue("s", "none"));
		assertEquals(7, pref.getValue("i", 0));
		assertTrue(pref.getValue("b", false));
		assertEquals("none", pref.getValue("missing", "none"));
		assertEquals(3, pref.getValue("missing", 3));
		assertFalse(pref.getValue("missing", false));
	}

	@Test
	public void sessionIsRestoredIntoXidstory_main() {
		// The fifth value is the text "1", which get_main_value must turn into the int
		// studentgubun 1.
		pref.put_main_value("u1", "pw", "Kim", "r1", "1", "law", "m1", "phone");
		pref.get_main_value();
		assertEquals("u1", Xidstory_main.xidid);
		assertEquals("pw", Xidstory_main.xidpass);
		assertEquals("Kim", Xidstory_main.xidname);
		assertEquals("r1", Xidstory_main.did);
		assertEquals(1, Xidstory_main.studentgubun);
		assertEquals("law", Xidstory_main.xiddeptnm);
		assertEquals("m1", Xidstory_main.mac_id);
		assertEquals("phone", Xidstory_main.mac_name);
	}

	@Test
	public void savedCookieReachesMyCookieStore() {
		pref.put_cookie("JSESSIONID", "abc", "localhost", "/app");
		pref.get_cookie();
		Cookie c = byName(Xidstory_main.myCookieStoremain.getCookies()).get("JSESSIONID");
		assertEquals("abc", c.getValue());
		assertEquals("localhost", c.getDomain());
		assertEquals("/app", c.getPath());
	}

	@Test
	public void clientCookiesReachTempCookieStoreEncrypted() {
		pref.put_cookie("JSESSIONID", "abc", "localhost", "/app");
		// Session fields are in place before add_cookie; the client cookie's value is then checked
		// not to carry them as plain text.
		Xidstory_main.xidid = "u1";
		Xidstory_main.studentgubun = 1;
		pref.add_cookie();
		Map<String, Cookie> cookies = byName(Xidstory_main.tempCookieStoremain.getCookies());
		assertEquals("abc", cookies.get("JSESSIONID").getValue());
		// Exactly the saved cookie plus one client-type cookie, both with the saved cookie's
		// domain and path.
		assertEquals(2, cookies.size());
		for (Cookie c : cookies.values()) {
			assertEquals("localhost", c.getDomain());
			assertEquals("/app", c.getPath());
		}
		Cookie client = cookies.get("xidstory_client_type");
		assertFalse(client.getValue().contains("u1") || client.getValue().contains("STUDENT"));
		// Only Base64 characters with optional trailing padding, so a line break or space in the
		// value would fail.
		assertTrue(client.getValue().matches("[A-Za-z0-9+/]+=*"));
	}
}
