// Stand-in for the HTTP library classes the app copied into its own package (API of the
// 2012-era async HTTP library); the HTTP work itself is done by Apache httpclient.
package com.velvetec.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A cookie store kept in the SharedPreferences file "CookiePrefsFile", one entry per cookie:
 * key name@domain, value "name TAB value TAB domain TAB path TAB expiry millis (empty for a session
 * cookie)". The constructor does not touch the context (the application builds this store before
 * its base context is attached); the cookies are loaded on first use.
 */
public class PersistentCookieStore implements CookieStore {
	private static final String COOKIE_PREFS = "CookiePrefsFile";

	private Context context;
	private Map<String, Cookie> cookies;	//null until loaded
	private SharedPreferences cookiePrefs;

	public PersistentCookieStore(Context context) {
		this.context = context;
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		load();
		String key = cookie.getName() + "@" + cookie.getDomain();
		SharedPreferences.Editor editor = cookiePrefs.edit();
		// an already expired cookie deletes the stored one
		if (cookie.isExpired(new Date())) {
			cookies.remove(key);
			editor.remove(key);
		} else {
			cookies.put(key, cookie);
			editor.putString(key, encodeCookie(cookie));
		}
		editor.commit();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		load();
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		load();
		boolean clearedAny = false;
		SharedPreferences.Editor editor = cookiePrefs.edit();
		Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Cookie> entry = it.next();
			if (entry.getValue().isExpired(date)) {
				it.remove();
				editor.remove(entry.getKey());
				clearedAny = true;
			}
		}
		editor.commit();
		return clearedAny;
	}

	@Override
	public synchronized void clear() {
		load();
		cookies.clear();
		cookiePrefs.edit().clear().commit();
	}

	//reads the stored cookies once
	private void load() {
		if (cookies != null) {
			return;
		}
		cookies = new HashMap<String, Cookie>();
		cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
			Cookie cookie = decodeCookie(String.valueOf(entry.getValue()));
			if (cookie != null) {
				cookies.put(entry.getKey(), cookie);
			}
		}
	}

	private static String encodeCookie(Cookie cookie) {
		Date expiry = cookie.getExpiryDate();
		return cookie.getName() + "\t" + cookie.getValue() + "\t" + cookie.getDomain() + "\t" + cookie.getPath()
				+ "\t" + (expiry == null ? "" : String.valueOf(expiry.getTime()));
	}

	private static Cookie decodeCookie(String text) {
		String[] parts = text.split("\t", -1);
		if (parts.length != 5) {
			return null;
		}
		BasicClientCookie cookie = new BasicClientCookie(parts[0], parts[1]);
		cookie.setDomain(parts[2]);
		cookie.setPath(parts[3]);
		if (parts[4].length() > 0) {
			cookie.setExpiryDate(new Date(Long.parseLong(parts[4])));
		}
		return cookie;
	}
}
