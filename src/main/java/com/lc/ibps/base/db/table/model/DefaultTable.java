/*
 * Table implementation that simply returns the name and comment passed to its constructor.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Table;

public class DefaultTable implements Table {

	private String name;
	private String comment;

	public DefaultTable(String name, String comment) {
		this.name = name;
		this.comment = comment;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getComment() {
		return comment;
	}

}
