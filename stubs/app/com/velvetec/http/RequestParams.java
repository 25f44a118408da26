// Stand-in for the HTTP library classes the app copied into its own package (API of the
// 2012-era async HTTP library); the HTTP work itself is done by Apache httpclient.
package com.velvetec.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * String parameters of a request: a query string for GET, a UTF-8 form body for POST.
 */
public class RequestParams {
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public RequestParams() {
	}

	//a null key or value is dropped
	public void put(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	//for a GET query string, e.g. "a=1&b=x+y"
	String getParamString() {
		return URLEncodedUtils.format(getParamsList(), "UTF-8");
	}

	//for a POST body
	HttpEntity getEntity() {
		return new UrlEncodedFormEntity(getParamsList(), Consts.UTF_8);
	}

	private List<NameValuePair> getParamsList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return list;
	}
}
