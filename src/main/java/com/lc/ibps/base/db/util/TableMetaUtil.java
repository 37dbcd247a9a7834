/*
 * Builds a JdbcTemplate around the DataSource bean whose name is the given alias, found through
 * AppUtil.
 */
package com.lc.ibps.base.db.util;

import com.lc.ibps.base.core.util.AppUtil;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class TableMetaUtil {

	/**
	 * 根据数据源别名（应用中DataSource的bean名称）获取JdbcTemplate
	 */
	public static JdbcTemplate getJdbcTemplateByDsAlias(String dsAlias) {
		// A new template is made on each call; a bean that is not a DataSource fails with
		// ClassCastException.
		return new JdbcTemplate((DataSource) AppUtil.getBean(dsAlias));
	}

}
