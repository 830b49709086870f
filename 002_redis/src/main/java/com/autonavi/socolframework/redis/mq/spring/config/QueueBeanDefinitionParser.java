/*
 * Turns a queue XML element into a Queue bean definition. Beyond the attribute-to-property mapping
 * done by the superclass, it sets topic and callback outright. It adds consumerCount and timeout
 * only when they hold non-whitespace text. Spring converts these string values to the property
 * types when it creates the bean.
 */
package com.autonavi.socolframework.redis.mq.spring.config;

import com.autonavi.socolframework.redis.mq.Queue;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

@Deprecated
public class QueueBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

	@Override
	protected Class<Queue> getBeanClass(Element element) {
		return Queue.class;
	}

	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
		super.doParse(element, parserContext, builder);
		builder.addPropertyValue("topic", element.getAttribute("topic"));
		builder.addPropertyValue("callback", element.getAttribute("callback"));
		String consumerCount = element.getAttribute("consumerCount");
		if (StringUtils.hasText(consumerCount)) {
			builder.addPropertyValue("consumerCount", consumerCount);
		}
		String timeout = element.getAttribute("timeout");
		if (StringUtils.hasText(timeout)) {
			builder.addPropertyValue("timeout", timeout);
		}
	}
}
