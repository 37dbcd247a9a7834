/*
 * Column implementation that returns the column name, attribute code and comment passed to its
 * constructor.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Column;

public class DefaultColumn implements Column {

	private String attrCode;
	private String name;
	private String comment;

	public DefaultColumn(String attrCode, String name, String comment) {
		this.attrCode = attrCode;
		this.name = name;
		this.comment = comment;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAttrCode() {
		return attrCode;
	}

	@Override
	public String getComment() {
		return comment;
	}

	/**
	 * Fixed at false, so hint messages include every column of this type.
	 */
	@Override
	public boolean isSkip() {
		return false;
	}

}
