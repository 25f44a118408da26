// Stand-in for the HTTP library classes the app copied into its own package (API of the
// 2012-era async HTTP library); the HTTP work itself is done by Apache httpclient.
package com.velvetec.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Runs GET and POST requests on a thread pool with one shared httpclient and reports the results
 * to an AsyncHttpResponseHandler.
 */
public class AsyncHttpClient {
	private DefaultHttpClient httpClient;
	private ExecutorService threadPool = Executors.newCachedThreadPool();

	public AsyncHttpClient() {
		// thread-safe connection pool, up to 10 requests at once
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
		connectionManager.setMaxTotal(10);
		connectionManager.setDefaultMaxPerRoute(10);
		httpClient = new DefaultHttpClient(connectionManager);
	}

	//replaces the client's in-memory cookie store
	public void setCookieStore(CookieStore cookieStore) {
		httpClient.setCookieStore(cookieStore);
	}

	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		sendRequest(new HttpGet(getUrlWithQueryString(url, params)), responseHandler);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		HttpPost post = new HttpPost(url);
		if (params != null) {
			post.setEntity(params.getEntity());
		}
		sendRequest(post, responseHandler);
	}

	private void sendRequest(HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
		threadPool.execute(new AsyncHttpRequest(httpClient, request, responseHandler));
	}

	//appends the params with "?" or, when the url has a query already, "&"
	private static String getUrlWithQueryString(String url, RequestParams params) {
		if (params != null) {
			String paramString = params.getParamString();
			if (paramString.length() > 0) {
				url += (url.indexOf("?") == -1 ? "?" : "&") + paramString;
			}
		}
		return url;
	}
}
