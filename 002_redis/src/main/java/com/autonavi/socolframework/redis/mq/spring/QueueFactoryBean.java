/*
 * Spring factory that turns each injected non-null Callback bean into a Queue. Each Queue gets the
 * callback's topic, its class name and a consumer count. Spring treats the resulting set as one
 * singleton bean, and an empty set results when no callbacks exist.
 */
package com.autonavi.socolframework.redis.mq.spring;

import com.autonavi.socolframework.redis.mq.Callback;
import com.autonavi.socolframework.redis.mq.Queue;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 根据Callback 生成Queue bean 的工厂类
 *
 */
public class QueueFactoryBean implements FactoryBean<Collection<Queue>>{
	private static final String CONSUMER_COUNT_PREFIX = "mq.callback.consumer.count.";
	
	@Autowired(required=false)
	private List<Callback>	callbacks;
	
	@Autowired(required=false)
	private Properties properties;
	
	@Override
	public Collection<Queue> getObject() throws Exception {
		if (callbacks == null) {
			return new HashSet<Queue>();
		}
		
		Collection<Queue> result = new HashSet<Queue>();
		for (int i = 0; i < callbacks.size(); i++) {
			Callback callback= callbacks.get(i);
			if (callback == null) {
				continue;
			}
			
			String clazz = null;
			// Proxies are unwrapped so that the name is that of the bean's own class whether or
			// not AOP wraps it.
			if (AopUtils.isAopProxy(callback)) {
				clazz	= AopUtils.getTargetClass(callback).getName();
			} else {
				clazz	= callback.getClass().getName();
			}
			
			Queue q = new Queue(callback.topic(), clazz);
			
			int count = callback.counsumerCount();
			if (properties != null) {
				// For example, mq.callback.consumer.count.a.b.OrderCallback=5 sets 5 consumers. A
				// value such as "abc" fails to parse, the exception is swallowed, and the
				// callback's own count remains.
				String strCount = properties.getProperty(CONSUMER_COUNT_PREFIX + clazz);
				if (StringUtils.isNotBlank(strCount)) {
					try {
						count = Integer.valueOf(strCount);
					} catch (Exception e) {
					}
				}
			}
			
			// A non-positive count from either source falls back to 2 consumers.
			if (count <= 0) {
				count = 2;
			}
			q.setConsumerCount(count);
			
			result.add(q);
		}
		return result;
	}

	@Override
	public Class<?> getObjectType() {
		return HashSet.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
}
