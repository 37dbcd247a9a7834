/*
 * Describes a table column by its database name, data-map key, comment and whether hints skip it.
 */
package com.lc.ibps.base.framework.table.model;

public interface Column {

	/**
	 * 数据库列名
	 */
	String getName();

	/**
	 * 属性编码，即数据Map的键、实体的字段
	 */
	String getAttrCode();

	/**
	 * 列注释，用于提示信息
	 */
	String getComment();

	/**
	 * 是否在提示信息中跳过
	 */
	boolean isSkip();

}
