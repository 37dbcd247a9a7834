/*
 * Enum of the two ways query conditions combine, each holding its uppercase keyword text.
 */
package com.lc.ibps.api.base.query;

/**
 * 条件字段关系
 */
public enum FieldRelation {

	AND("AND"), OR("OR");

	private String value;

	FieldRelation(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

}
