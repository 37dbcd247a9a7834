/*
 * Keeps the Spring ApplicationContext in a static field so code outside Spring beans can look up
 * beans and environment properties. The field is filled when Spring calls setApplicationContext on
 * this class registered as a bean.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring上下文持有者，由应用注册为bean。
 */
public class AppUtil implements ApplicationContextAware {

	/**
	 * Every static method reads this field, so any call made before Spring injects the context
	 * fails with a NullPointerException.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	public static String getApplicationName() {
		return context.getEnvironment().getProperty("spring.application.name");
	}

}
