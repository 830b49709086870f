/*
 * Checks how NamespacedJedisTemplate picks a template. A registered namespace gets its own
 * template; unknown names, the empty name and a name registered with null all fall back to the
 * default. afterPropertiesSet refuses to run without that default.
 */
package com.autonavi.socolframework.redis;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import redis.clients.jedis.JedisPool;

public class NamespacedJedisTemplateTest {

    @Test
    public void knownNamespaceGetsItsTemplateOthersTheDefault() throws Exception {
        JedisPool pool = RedisTestSupport.newPool(1);
        try {
            JedisTemplate defaultTemplate = new JedisTemplate(pool);
            JedisTemplate orders = new JedisTemplate(pool);
            NamespacedJedisTemplate templates = new NamespacedJedisTemplate();
            templates.setDefaultJedisTemplate(defaultTemplate);
            templates.addJedisTemplate("orders", orders);
            // Registering null under a name still leaves that name resolving to the default.
            templates.addJedisTemplate("empty", null);
            templates.afterPropertiesSet();

            assertSame(orders, templates.get("orders"));
            assertSame(defaultTemplate, templates.get("users"));
            assertSame(defaultTemplate, templates.get("empty"));
            assertSame(defaultTemplate, templates.get(""));
        } finally {
            pool.close();
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void defaultTemplateIsRequired() throws Exception {
        // No default template was set, so afterPropertiesSet throws IllegalArgumentException.
        new NamespacedJedisTemplate().afterPropertiesSet();
    }
}
