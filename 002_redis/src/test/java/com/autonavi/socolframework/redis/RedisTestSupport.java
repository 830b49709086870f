package com.autonavi.socolframework.redis;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Where the tests find Redis: system properties redis.host and redis.port, localhost:6379 by default.
 */
public class RedisTestSupport {

    public static final String HOST = System.getProperty("redis.host", "localhost");
    public static final int PORT = Integer.getInteger("redis.port", 6379);

    public static JedisPool newPool(int maxTotal) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(maxTotal);
        return new JedisPool(config, HOST, PORT);
    }

    /** A key or topic no other test or run uses. */
    public static String unique(String prefix) {
        return prefix + "_" + System.nanoTime();
    }
}
