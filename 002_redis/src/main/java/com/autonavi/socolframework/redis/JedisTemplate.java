package com.autonavi.socolframework.redis;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Runs callbacks on connections from a JedisPool. Each call takes its own connection, runs the
 * callback on it through a SimpleJedisExecutor and returns it to the pool, also when the callback
 * throws, so one executor can be shared by many threads.
 */
public class JedisTemplate {

    final JedisExecutor jedisExecutor;

    public JedisTemplate(final JedisPool jedisPool) {
        this.jedisExecutor = (JedisExecutor) Proxy.newProxyInstance(JedisExecutor.class.getClassLoader(),
                new Class<?>[] { JedisExecutor.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            // equals, hashCode and toString answer for the executor itself.
                            return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
                        }
                        Jedis jedis = jedisPool.getResource();
                        try {
                            return method.invoke(new SimpleJedisExecutor(jedis), args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        } finally {
                            jedis.close();
                        }
                    }
                });
    }

    public JedisExecutor getJedisExecutor() {
        return jedisExecutor;
    }
}
