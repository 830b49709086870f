/*
 * Converts objects to and from fastjson strings, using SafeEncoder for the string-to-byte step.
 */
package com.autonavi.socolframework.redis.support;

import com.alibaba.fastjson.JSON;
import com.autonavi.socolframework.BizRuntimeException;

import org.apache.commons.lang3.StringUtils;

public class JSONUtil {
	public static String serialize(Object object) {
		return JSON.toJSONString(object);
	}

	public static byte[] serializeToBytes(Object object) {
		return SafeEncoder.encode(serialize(object));
	}

	public static <T> T deserialize(String json, Class<T> clazz) {
		// Blank input gives null, and parse failures are rethrown as BizRuntimeException.
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return JSON.parseObject(json, clazz);
		} catch (Exception e) {
			throw new BizRuntimeException(e);
		}
	}

	public static <T> T deserializeFromBytes(byte[] byteJson, Class<T> clazz) {
		if (byteJson == null) {
			return null;
		}
		// Null bytes give null. Other bytes are decoded and pass through the blank check in
		// deserialize.
		return deserialize(SafeEncoder.encode(byteJson), clazz);
	}
}
