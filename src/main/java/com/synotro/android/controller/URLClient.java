/*
 * Adds GET helpers that call the base client's execute with null as the second argument; the map
 * form first appends each entry to the url, URL-encoded.
 */
package com.synotro.android.controller;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** class URLClient makes the app's requests to its server
 */
public class URLClient extends com.cysato.android.URLClient {

	public URLClient(String userAgent) {
		super(userAgent);
	}

	public String executeGet(String url) throws IOException {
		return execute(url, null);
	}

	/** sends the map as the query parameters of url */
	public String executeGet(String url, HashMap<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder(url);
		// Uses & when the url already has a query: "a?x=1" with k = "a b" gives "a?x=1&k=a+b".
		// HashMap order decides the parameter order, and a null value is sent as "null".
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, Object> e : params.entrySet()) {
			sb.append(sep).append(java.net.URLEncoder.encode(e.getKey(), "UTF-8"));
			sb.append('=').append(java.net.URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			sep = '&';
		}
		return execute(sb.toString(), null);
	}
}
