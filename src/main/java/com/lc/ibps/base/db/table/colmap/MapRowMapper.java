/*
 * Adapts Spring's ColumnMapRowMapper to a raw RowMapper<Map>, so JdbcTemplate queries get one map
 * per row, keyed by column label.
 */
package com.lc.ibps.base.db.table.colmap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;

/**
 * 一行映射为一个Map，列名不区分大小写
 */
@SuppressWarnings("rawtypes")
public class MapRowMapper implements RowMapper<Map> {

	/**
	 * One delegate instance serves every call, since mapRow builds a fresh map per row.
	 */
	private final ColumnMapRowMapper columnMapRowMapper = new ColumnMapRowMapper();

	@Override
	public Map mapRow(ResultSet rs, int rowNum) throws SQLException {
		return columnMapRowMapper.mapRow(rs, rowNum);
	}

}
