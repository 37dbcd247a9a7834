/*
 * Null-tolerant emptiness check, where a null collection counts as empty.
 */
package com.lc.ibps.base.core.util;

import java.util.Collection;

public class Collections {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

}
