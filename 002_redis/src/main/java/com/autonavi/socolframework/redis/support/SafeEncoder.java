/*
 * Converts strings to UTF-8 bytes and back through one shared Charset, so results never depend on
 * the platform default.
 */
package com.autonavi.socolframework.redis.support;

import java.nio.charset.Charset;

/**
 * Converts between strings and their UTF-8 bytes.
 */
public class SafeEncoder {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static byte[] encode(String str) {
		return str.getBytes(UTF_8);
	}

	public static String encode(byte[] data) {
		return new String(data, UTF_8);
	}
}
