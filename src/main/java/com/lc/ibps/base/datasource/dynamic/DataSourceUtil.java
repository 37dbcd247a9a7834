/*
 * Supplies the fixed bean name of the application's default DataSource.
 */
package com.lc.ibps.base.datasource.dynamic;

public class DataSourceUtil {

	/**
	 * 默认数据源别名，即应用默认DataSource的bean名称
	 */
	public static String getDefaultDsAlias() {
		return "dataSource";
	}

}
