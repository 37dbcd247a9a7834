/*
 * Keeps named maps in memory, creating each on first request and returning the same instance
 * afterwards.
 */
package com.lc.ibps.base.framework.validation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的并发集合管理，每个名称一个ConcurrentHashMap
 */
public class DefaultConcurrentCollectionManager implements IConcurrentCollectionManager {

	private final Map<String, Map<?, ?>> maps = new ConcurrentHashMap<String, Map<?, ?>>();

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> Map<K, V> getMap(String name) {
		// computeIfAbsent on the outer ConcurrentHashMap makes concurrent first calls for one name
		// share a single map; the unchecked cast relies on callers using the same key and value
		// types for each name.
		return (Map<K, V>) maps.computeIfAbsent(name, key -> new ConcurrentHashMap<K, V>());
	}

}
