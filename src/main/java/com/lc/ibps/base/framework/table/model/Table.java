/*
 * Describes a table by its name and its comment used in hint messages.
 */
package com.lc.ibps.base.framework.table.model;

public interface Table {

	/**
	 * 表名
	 */
	String getName();

	/**
	 * 表注释，用于提示信息
	 */
	String getComment();

}
