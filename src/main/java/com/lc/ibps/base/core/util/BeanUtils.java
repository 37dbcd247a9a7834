/*
 * Emptiness checks that delegate to Hutool's ObjectUtil, with isNotEmpty as the plain negation of
 * isEmpty.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

public class BeanUtils {

	/**
	 * null、空字符串、空集合、空Map、空数组均为空
	 */
	public static boolean isEmpty(Object o) {
		return ObjectUtil.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

}
