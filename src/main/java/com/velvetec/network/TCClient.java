/*
 * Sends HTTP GET and POST requests through a single AsyncHttpClient shared by all callers. The URL
 * is formed by joining a host string and a path with no separator added, so "host" and "/path"
 * give "host/path".
 */
package com.velvetec.network;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.http.AsyncHttpClient;
import com.velvetec.http.AsyncHttpResponseHandler;
import com.velvetec.http.PersistentCookieStore;
import com.velvetec.http.RequestParams;

public class TCClient extends VelveTecApplication {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public TCClient(){
		//persisted cookie store
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		// Each constructed instance gives the shared static client a cookie store that persists
		// cookies for this context.
		client.setCookieStore(myCookieStore);
	}
	public static void get(String hostname, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(hostname+url, params, responseHandler);
	}

	public static void post(String hostname, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(hostname+url, params, responseHandler);
	}
}
