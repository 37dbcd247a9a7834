/*
 * Thin static wrappers over Apache Commons StringUtils for emptiness checks and joining a list.
 */
package com.lc.ibps.base.core.util.string;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	/**
	 * Empty means null or zero length; blank also counts strings made only of whitespace.
	 */
	public static boolean isEmpty(String str) {
		return StringUtils.isEmpty(str);
	}

	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.isNotBlank(str);
	}

	public static String join(List<String> list, String separator) {
		return StringUtils.join(list, separator);
	}

}
