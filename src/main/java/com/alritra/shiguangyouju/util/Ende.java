package com.alritra.shiguangyouju.util;

import java.util.Base64;

/**
 * Wire encoding of every request field and reply: URL-safe Base64 with padding, so the text also
 * survives in URL query strings. decode accepts plain Base64 ('+', '/') and ignores whitespace.
 */
public class Ende {
	public static String encode(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		String s = text.replaceAll("\\s", "").replace('+', '-').replace('/', '_');
		return Base64.getUrlDecoder().decode(s);
	}
}
