/*
 * Splits an array into chunks of a given size.
 */
package com.lc.ibps.base.framework.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageUtils {

	/**
	 * 按页大小将数组分页，最后一页可能不足一页
	 */
	public static <T> List<T[]> getAllPageDatas(int pageSize, T[] datas) {
		List<T[]> pages = new ArrayList<T[]>();
		// Example: 5 items with pageSize 2 give pages of 2, 2 and 1; an empty array gives an empty
		// list.
		for (int from = 0; from < datas.length; from += pageSize) {
			pages.add(Arrays.copyOfRange(datas, from, Math.min(from + pageSize, datas.length)));
		}
		return pages;
	}

}
