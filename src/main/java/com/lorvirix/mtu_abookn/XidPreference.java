/*
 * Stores login values and one cookie's name, value, domain and path in a single private
 * SharedPreferences file, and loads them back into static fields of Xidstory_main. Every method
 * opens that file through the static mContext set by the constructor, so an instance must be built
 * before any call. put_main_value and put_cookie write groups of keys, and get_main_value and
 * get_cookie read them back. add_cookie also reads Xidstory_main.xidid and studentgubun, so those
 * should be loaded first. Read failures are swallowed, leaving defaults or earlier values in
 * place.
 */
package com.lorvirix.mtu_abookn;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.PersistentCookieStore;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

public class XidPreference {
	public static final String PREF_USER_AGREEMENT_COOKIE_NAME = "PREF_USER_AGREEMENT_COOKIE_NAME";
	public static final String PREF_USER_AGREEMENT_COOKIE_VALUE = "PREF_USER_AGREEMENT_COOKIE_VALUE";
	public static final String PREF_USER_AGREEMENT_COOKIE_DOMAIN = "PREF_USER_AGREEMENT_COOKIE_DOMAIN";
	public static final String PREF_USER_AGREEMENT_COOKIE_PATH = "PREF_USER_AGREEMENT_COOKIE_PATH";

	public static final String PREF_MAIN_VALUE_ID = "PREF_MAIN_VALUE_ID";
	public static final String PREF_MAIN_VALUE_PASS = "PREF_MAIN_VALUE_PASS";
	public static final String PREF_MAIN_VALUE_NAME = "PREF_MAIN_VALUE_NAME";
	public static final String PREF_MAIN_VALUE_REID = "PREF_MAIN_VALUE_REID";
	public static final String PREF_MAIN_VALUE_SGUBUN = "PREF_MAIN_VALUE_SGUBUN";
	public static final String PREF_MAIN_VALUE_DEPTNAME = "PREF_MAIN_VALUE_DEPTNAME";
	public static final String PREF_MAIN_VALUE_MACID = "PREF_MAIN_VALUE_MACID";
	public static final String PREF_MAIN_VALUE_MACNAME = "PREF_MAIN_VALUE_MACNAME";
	public static final String PREF_MAIN_VALUE_HYEAR = "PREF_MAIN_VALUE_HYEAR";
	public static final String PREF_MAIN_VALUE_HSEMESTER = "PREF_MAIN_VALUE_HSEMESTER";

	/**
	 * Every read and write names this same file, so all keys share one namespace and any key here
	 * can overwrite another written elsewhere under the same string.
	 */
	private final String PREF_NAME = "com.lorvirix.mtu_abookn";
	/**
	 * Static and shared by all instances: each constructor call replaces it, and every instance
	 * then uses the most recent context.
	 */
	static Context mContext = null;

	public XidPreference(Context c) {
		mContext = c;

	}

	/**
	 * commit() writes to disk before returning; a later put with the same key replaces the earlier
	 * value, even one of another type.
	 */
	public void put(String keyStr, String valueStr) {
		SharedPreferences pre = mContext.getSharedPreferences(PREF_NAME,
				mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putString(keyStr, valueStr);
		editor.commit();
	}

	public void put(String keyStr, boolean valueStr) {
		SharedPreferences pre = mContext.getSharedPreferences(PREF_NAME,
				mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putBoolean(keyStr, valueStr);
		editor.commit();
	}

	public void put(String keyStr, int valueStr) {
		SharedPreferences pre = mContext.getSharedPreferences(PREF_NAME,
				mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putInt(keyStr, valueStr);
		editor.commit();
	}

	/**
	 * getString throws ClassCastException when the key holds a non-String value; the catch turns
	 * that into the default, as do the int and boolean overloads below.
	 */
	public String getValue(String keyStr, String dftValue) {
		SharedPreferences pre = mContext.getSharedPreferences(PREF_NAME,
				mContext.MODE_PRIVATE);
		try {
			return pre.getString(keyStr, dftValue);
		} catch (Exception e) {
			return dftValue;
		}
	}

	public int getValue(String keyStr, int dftValue) {
		SharedPreferences pre = mContext.getSharedPreferences(PREF_NAME,
				mContext.MODE_PRIVATE);
		try {
			return pre.getInt(keyStr, dftValue);
		} catch (Exception e) {
			return dftValue;
		}
	}

	public boolean getValue(String keyStr, boolean dftValue) {
		SharedPreferences pre = mContext.getSharedPreferences(PREF_NAME,
				mContext.MODE_PRIVATE);
		try {
			return pre.getBoolean(keyStr, dftValue);
		} catch (Exception e) {
			return dftValue;
		}

	}

	/**
	 * All eight keys go through one editor and a single commit, so they are saved together rather
	 * than one by one.
	 */
	public void put_main_value(String a_id, String a_pass, String a_name,
			String a_reid, String a_sgubun, String a_deptName,
			String a_macId, String a_macName) {
		SharedPreferences pre = mContext.getSharedPreferences(PREF_NAME,
				mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putString(PREF_MAIN_VALUE_ID, a_id);
		editor.putString(PREF_MAIN_VALUE_PASS, a_pass);
		editor.putString(PREF_MAIN_VALUE_NAME, a_name);
		editor.putString(PREF_MAIN_VALUE_REID, a_reid);
		editor.putString(PREF_MAIN_VALUE_SGUBUN, a_sgubun);
		editor.putString(PREF_MAIN_VALUE_DEPTNAME, a_deptName);
		editor.putString(PREF_MAIN_VALUE_MACID, a_macId);
		editor.putString(PREF_MAIN_VALUE_MACNAME, a_macName);
		editor.commit();
	}

	/**
	 * Fields are assigned in order, so a failure partway leaves earlier fields updated and later
	 * ones unchanged.
	 */
	public void get_main_value() {
		SharedPreferences current = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		try {
			// 세션값을 설정
			Xidstory_main.xidid = current.getString(PREF_MAIN_VALUE_ID, "");
			Xidstory_main.xidpass = current.getString(PREF_MAIN_VALUE_PASS, "");
			Xidstory_main.xidname = current
					.getString(PREF_MAIN_VALUE_NAME, "");
			Xidstory_main.did = current.getString(PREF_MAIN_VALUE_REID, "");
			// The sgubun value is stored as text and parsed here: "1" gives 1, a missing key gives
			// "0" and so 0, and non-numeric text throws NumberFormatException, which skips the
			// last three assignments.
			Xidstory_main.studentgubun = Integer.parseInt(current.getString(
					PREF_MAIN_VALUE_SGUBUN, "0"));
			Xidstory_main.xiddeptnm = current.getString(PREF_MAIN_VALUE_DEPTNAME, "");
			Xidstory_main.mac_id = current.getString(PREF_MAIN_VALUE_MACID, "");
			Xidstory_main.mac_name = current.getString(PREF_MAIN_VALUE_MACNAME,
					"");
		} catch (Exception e) {
		}
	}

	/**
	 * Only one cookie slot exists; each call overwrites the previous name, value, domain and path.
	 */
	public void put_cookie(String name, String value, String domain, String path) {
		SharedPreferences pre = mContext.getSharedPreferences(PREF_NAME,
				mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putString(PREF_USER_AGREEMENT_COOKIE_NAME, name);
		editor.putString(PREF_USER_AGREEMENT_COOKIE_VALUE, value);
		editor.putString(PREF_USER_AGREEMENT_COOKIE_DOMAIN, domain);
		editor.putString(PREF_USER_AGREEMENT_COOKIE_PATH, path);
		editor.commit();
	}

	/**
	 * A missing key yields an empty string, so a never-saved cookie is still built with an empty
	 * name, value, domain and path.
	 */
	public void get_cookie() {
		SharedPreferences current = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		try {
			BasicClientCookie cookie = new BasicClientCookie(
					current.getString(PREF_USER_AGREEMENT_COOKIE_NAME, ""),
					current.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));
			cookie.setValue(current.getString(
					PREF_USER_AGREEMENT_COOKIE_VALUE, ""));
			cookie.setDomain(current.getString(
					PREF_USER_AGREEMENT_COOKIE_DOMAIN, ""));
			cookie.setVersion(0);
			cookie.setPath(current.getString(PREF_USER_AGREEMENT_COOKIE_PATH,
					""));

			// A new PersistentCookieStore replaces the static reference on every call before the
			// cookie is added.
			Xidstory_main.myCookieStoremain = new PersistentCookieStore(
					mContext);
			Xidstory_main.myCookieStoremain.addCookie(cookie);
		} catch (Exception e) {
		}
	}
	
	public void add_cookie() {
		SharedPreferences current = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		try {
			BasicClientCookie cookie = new BasicClientCookie(
					current.getString(PREF_USER_AGREEMENT_COOKIE_NAME, ""),
					current.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));
			cookie.setValue(current.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));
			cookie.setDomain(current.getString(PREF_USER_AGREEMENT_COOKIE_DOMAIN, ""));
			cookie.setVersion(0);
			cookie.setPath(current.getString(PREF_USER_AGREEMENT_COOKIE_PATH, ""));

			// Each call replaces the temporary store with a fresh one, so cookies added to an
			// earlier instance are not carried over by this reference.
			Xidstory_main.tempCookieStoremain = new PersistentCookieStore(mContext);

			Long tsLong = System.currentTimeMillis();
			Date date = new Date(tsLong);
			// The pattern always yields 14 digits, so the reversed copy below is also 14
			// characters.
			String tsreadTime = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.KOREA).format(date);

			// reverse the timestamp string
			int endlen = tsreadTime.length();
			String midtime = "";
			// Copies one character at a time from the end; for example "12345678901234" becomes
			// "43210987654321".
			for (; endlen > 0; endlen--)
				midtime += tsreadTime.substring(endlen - 1, endlen);
			String getClientType = "";
			// Only 1 selects the student type; 0, the default when nothing was loaded, and any
			// other number select the other label.
			if (Xidstory_main.studentgubun == 1)
				getClientType = "STUDENT";
			else
				getClientType = "PROFFESOR";
			String getClientId = Xidstory_main.xidid;
			// Fields are joined by commas in the order reversed time, id, sitename, type, time; a
			// comma inside the id or sitename would add extra fields.
			String cook = midtime + "," + getClientId + ","
					+ Xidstory_main.sitename + "," + getClientType + ","
					+ tsreadTime;

			kisa mkisa = new kisa();
			// The joined string passes through kisa's sencrypt, and its result becomes the value
			// of a cookie with the fixed name xidstory_client_type.
			BasicClientCookie commaCookie = new BasicClientCookie(
					"xidstory_client_type", mkisa.sencrypt(cook));
			commaCookie.setValue(mkisa.sencrypt(cook));
			commaCookie.setDomain(current.getString(
					PREF_USER_AGREEMENT_COOKIE_DOMAIN, ""));
			commaCookie.setVersion(0);
			commaCookie.setPath(current.getString(
					PREF_USER_AGREEMENT_COOKIE_PATH, ""));
			// The stored cookie is added first, then the generated one, and both use the same
			// saved domain and path.
			Xidstory_main.tempCookieStoremain.addCookie(cookie);
			Xidstory_main.tempCookieStoremain.addCookie(commaCookie);

		} catch (Exception e) {
		}

	}
	

}
