/*
 * Picks a JedisTemplate by namespace and falls back to a default one. afterPropertiesSet fails
 * unless the default is set, so lookups return a template once the bean is initialised.
 */
package com.autonavi.socolframework.redis;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class NamespacedJedisTemplate implements InitializingBean {

    private JedisTemplate defaultJedisTemplate;
    private Map<String, JedisTemplate> jedisTemplates = new HashMap<String, JedisTemplate>();

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(defaultJedisTemplate, "Please set parameter 'defaultJedisTemplate' for NamespacedJedisTemplate.");
    }

    /**
     * A blank or unregistered namespace both resolve to the default, so a namespace "orders" with
     * no registered template silently uses the default.
     */
    public JedisTemplate get(String namespace) {
        if (StringUtils.isBlank(namespace)) {
            return defaultJedisTemplate;
        }
        JedisTemplate jedisTemplate = jedisTemplates.get(namespace);
        if (jedisTemplate == null) {
            jedisTemplate = defaultJedisTemplate;
        }
        return jedisTemplate;
    }

    public void addJedisTemplate(String namespace, JedisTemplate jedisTemplate) {
        jedisTemplates.put(namespace, jedisTemplate);
    }

    public void setDefaultJedisTemplate(JedisTemplate defaultJedisTemplate) {
        this.defaultJedisTemplate = defaultJedisTemplate;
    }

    /**
     * Replaces the whole map, so later addJedisTemplate calls write into the map passed here.
     */
    public void setJedisTemplates(Map<String, JedisTemplate> jedisTemplates) {
        this.jedisTemplates = jedisTemplates;
    }
}
