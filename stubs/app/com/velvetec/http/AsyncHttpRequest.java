// Stand-in for the HTTP library classes the app copied into its own package (API of the
// 2012-era async HTTP library); the HTTP work itself is done by Apache httpclient.
package com.velvetec.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * One request, run on AsyncHttpClient's thread pool: start, then the response (or the I/O
 * failure), then finish.
 */
class AsyncHttpRequest implements Runnable {
	private HttpClient client;
	private HttpUriRequest request;
	private AsyncHttpResponseHandler responseHandler;

	AsyncHttpRequest(HttpClient client, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
		this.client = client;
		this.request = request;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		responseHandler.sendStartMessage();
		HttpResponse response;
		try {
			response = client.execute(request);
		} catch (IOException e) {
			// connection refused, unknown host, timeout...: finish, then the failure
			responseHandler.sendFinishMessage();
			responseHandler.sendFailureMessage(e, null);
			return;
		}
		responseHandler.sendResponseMessage(response);
		responseHandler.sendFinishMessage();
	}
}
