/*
 * Makes a random UUID and strips its dashes, giving 32 hex characters.
 */
package com.autonavi.socolframework.redis.mq.protocol;

import java.util.UUID;

public class XidUtil {
    public static String next() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
