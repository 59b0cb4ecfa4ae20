package com.welneria.framework.classfile;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes the characters of a URI string that may not stand in a URI (spaces, quotes,
 * control and non-ASCII characters), leaving the URI's own syntax characters and existing
 * escapes as they are, so that the result can be passed to {@link java.net.URI#URI(String)}.
 */
public class UrlEncoder {

	private static final String ALLOWED = "-_.~!*'();:@&=+$,/?#[]%";

	private UrlEncoder() {
	}

	public static String encode(String uri) {
		StringBuilder result = new StringBuilder(uri.length());
		for (byte b : uri.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| (c < 0x80 && ALLOWED.indexOf(c) >= 0)) {
				result.append((char) c);
			} else {
				result.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
					.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return result.toString();
	}
}
