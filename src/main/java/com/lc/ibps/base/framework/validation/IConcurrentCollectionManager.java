package com.lc.ibps.base.framework.validation;

import java.util.Map;

/**
 * 并发集合管理，按名称取得所有线程共享的集合
 */
public interface IConcurrentCollectionManager {

	<K, V> Map<K, V> getMap(String name);

}
