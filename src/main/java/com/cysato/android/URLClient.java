/*
 * Sends one HTTP request per call, with 30-second connect and read timeouts and an optional
 * User-Agent. When a body is given, it is written as UTF-8 form data; the whole reply is then read
 * back as UTF-8 text. The connection is disconnected in the finally block, also when a stream step
 * throws.
 */
package com.cysato.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** class URLClient makes the HTTP requests of the chat and the crash reports
 */
public class URLClient {

	private static final int TIMEOUT = 30000;

	private String userAgent;

	public URLClient(String userAgent) {
		this.userAgent = userAgent;
	}

	/** posts a form body; returns the reply body, or null when the server answers with an error
	 */
	public String executePost(String url, String formBody) throws IOException {
		return execute(url, formBody);
	}

	/** a GET when body is null, else a POST of the form body */
	protected String execute(String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			if (userAgent != null) {
				c.setRequestProperty("User-Agent", userAgent);
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status outside 200 to 299 gives null without reading the body; for example 404 /
			// 100 is 4.
			if (c.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Appends 4096-byte chunks until the stream ends, so a reply of any length is returned
			// whole.
			for (int n; (n = in.read(buf)) > 0; ) {
				all.write(buf, 0, n);
			}
			in.close();
			return all.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
