/*
 * Spring transaction callback that runs one SQL statement as a batch over a list of argument
 * arrays, reporting failure by its return value instead of throwing.
 */
package com.lc.ibps.base.db.jdbc;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * 事务中批量执行一条sql，失败时回滚并返回异常，成功返回null。
 */
public class TransactionCallbackForSql implements TransactionCallback<Throwable> {

	private JdbcTemplate jdbcTemplate;
	private String sql;
	private List<Object[]> args;

	public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args) {
		this.jdbcTemplate = jdbcTemplate;
		this.sql = sql;
		this.args = args;
	}

	@Override
	public Throwable doInTransaction(TransactionStatus status) {
		try {
			jdbcTemplate.batchUpdate(sql, args);
			return null;
		} catch (Exception e) {
			status.setRollbackOnly();
			return e;
		}
	}

}
