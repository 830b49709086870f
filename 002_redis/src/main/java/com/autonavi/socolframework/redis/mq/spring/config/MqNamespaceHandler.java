/*
 * Maps the XML element names consumer-container and queue to their parsers; Spring calls init
 * before it parses elements of this namespace.
 */
package com.autonavi.socolframework.redis.mq.spring.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

@Deprecated
public class MqNamespaceHandler extends NamespaceHandlerSupport{

	@Override
	public void init() {
		registerBeanDefinitionParser("consumer-container", new ConsumerContainerBeanDefinitionParser());
		registerBeanDefinitionParser("queue", new QueueBeanDefinitionParser());
	}
}
