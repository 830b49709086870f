/*
 * Supplies CallbackExecutor with callback beans from the Spring context. After injection,
 * afterPropertiesSet indexes each non-null callback by its class, unwrapping AOP proxies to the
 * target class. getCallback then resolves a callback by that exact class.
 */
package com.autonavi.socolframework.redis.mq.spring;

import com.autonavi.socolframework.redis.mq.Callback;
import com.autonavi.socolframework.redis.mq.CallbackExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class SpringCallbackExecutor extends CallbackExecutor implements InitializingBean{
	@Autowired(required=false)
	private List<Callback>	callbacks;
	
	private Map<Class<?>, Callback> callbackMapping = new HashMap<Class<?>, Callback>();
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (callbacks == null) {
			return ;
		}
		
		for (int i = 0; i < callbacks.size(); i++) {
			Callback callback= callbacks.get(i);
			
			if (callback == null) {
				continue;
			}
			
			Class<?> clazz = null;
			if (AopUtils.isAopProxy(callback)) {
				clazz	= AopUtils.getTargetClass(callback);
			} else {
				clazz	= callback.getClass();
			}
			
			// If two beans share a target class, the later one in the list replaces the earlier
			// one.
			callbackMapping.put(clazz, callback);
		}
	}
	
	@Override
	protected Callback getCallback(Class<? extends Callback> clazz) {
		if (clazz ==null || !Callback.class.isAssignableFrom(clazz)) {
			return null;
		}
		
		// The lookup is by exact class, so asking with a subclass or an interface of a registered
		// callback returns null.
		return callbackMapping.get(clazz);
	}
}
