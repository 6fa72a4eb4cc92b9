/*
 * Percent-encodes text as UTF-8 by fixing up java.net.URLEncoder output: + becomes %20, * becomes
 * %2A, and %7E goes back to ~.
 */
package com.synotro.android.controller.util;

import java.io.UnsupportedEncodingException;

/** URLEncoder percent-encodes text as PHP's rawurlencode does: a space becomes %20
 */
public class URLEncoder {

	public static String rawurlencode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
