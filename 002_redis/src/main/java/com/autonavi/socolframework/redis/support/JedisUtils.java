package com.autonavi.socolframework.redis.support;

public class JedisUtils {

	private static final String STATUS_OK = "OK";

	/**
	 * True for Redis's "OK" status reply; null (as SET NX gives when the key exists) is false.
	 */
	public static boolean isStatusOk(String status) {
		return STATUS_OK.equals(status);
	}
}
