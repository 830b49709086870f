/*
 * Runs a callback chosen by class name. The first use of a name resolves the class, asks the
 * subclass for an instance through getCallback, and stores it in a static map shared by every
 * subclass, so later deliveries for that name reuse one instance.
 */
package com.autonavi.socolframework.redis.mq;

import com.autonavi.socolframework.redis.mq.protocol.Delivery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CallbackExecutor {


    private static final Map<String, Callback> callbackCache = new ConcurrentHashMap<String, Callback>();

    public void execute(String clazzName, Delivery delivery) throws ClassNotFoundException {
        Callback callback = null;
        if (callbackCache.containsKey(clazzName)) {
            callback = callbackCache.get(clazzName);
        } else {
            // An unknown class name throws ClassNotFoundException to the caller. A null instance
            // throws before caching, so the next call tries again.
            Class<? extends Callback> clazz = (Class<? extends Callback>)Class.forName(clazzName);
            callback = getCallback(clazz);

            if (callback == null) {
                throw new RuntimeException("not found callback with class: " + clazzName);
            }

            callbackCache.put(clazzName, callback);
        }

        callback.execute(delivery);
    }

    protected abstract Callback getCallback(Class<? extends Callback> clazz);
}
