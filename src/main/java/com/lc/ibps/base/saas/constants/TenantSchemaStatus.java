/*
 * Enum of tenant schema states, each mapped to a lowercase string; created is the only state.
 */
package com.lc.ibps.base.saas.constants;

/**
 * 租户空间状态
 */
public enum TenantSchemaStatus {

	CREATED("created");

	private String value;

	TenantSchemaStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
