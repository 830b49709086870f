/*
 * Parses the consumer-container XML element into a ConsumerContainer bean definition. Nested queue
 * elements are handed back to the parser delegate, which dispatches them by namespace to the
 * registered queue parser. The resulting definitions become the queues property. The jedisExecutor
 * and callbackExecutor attributes name other beans to inject by reference. Any failure is reported
 * through the reader context, with the element marked as the source of the error.
 */
package com.autonavi.socolframework.redis.mq.spring.config;

import com.autonavi.socolframework.redis.mq.ConsumerContainer;

import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

@Deprecated
public class ConsumerContainerBeanDefinitionParser extends AbstractSingleBeanDefinitionParser{

	@Override
	protected Class<ConsumerContainer> getBeanClass(Element element){
		return ConsumerContainer.class;
	}
	
	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder){
		super.doParse(element, parserContext, builder);
		try {
			builder.addPropertyValue("queues",parseListElement(element, parserContext, builder));
			builder.addPropertyReference("jedisExecutor" , element.getAttribute("jedisExecutor"));
			builder.addPropertyReference("callbackExecutor" , element.getAttribute("callbackExecutor"));
		} catch (Exception ex) {
			parserContext.getReaderContext().error("class "+ConsumerContainer.class.getName()+" can not be create", element,ex);
		}
	}
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List parseListElement(Element element, ParserContext parserContext,BeanDefinitionBuilder builder){
		List<Element> entryEles = DomUtils.getChildElementsByTagName(element,"queue");
		// The list is sized to the number of queue children. Merging lets a child bean definition
		// add to a parent's queues instead of replacing them, and the recorded source ties the
		// list back to the element.
		ManagedList queues= new ManagedList(entryEles.size());
		queues.setMergeEnabled(true);
		queues.setSource(parserContext.getReaderContext().extractSource(element));
		for (Iterator<Element> it = entryEles.iterator();it.hasNext();) {
			Element entryEle = it.next();
			// Passing the container's raw definition as the containing bean makes each queue a
			// nested inner definition of it.
			queues.add(parserContext.getDelegate().parseCustomElement(entryEle,builder.getRawBeanDefinition()));
		}
		return queues;
	}
	
}
