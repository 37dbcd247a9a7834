/*
 * Runs several SQL batches inside one transaction by handing each map entry to
 * TransactionCallbackForSql with the shared TransactionStatus, returning the first error or null.
 */
package com.lc.ibps.base.db.jdbc;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * 事务中依次批量执行多条sql，任一失败时回滚并返回异常，成功返回null。
 */
public class TransactionCallbackForSqls implements TransactionCallback<Throwable> {

	private JdbcTemplate jdbcTemplate;
	private Map<String, List<Object[]>> sqls;

	public TransactionCallbackForSqls(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls) {
		this.jdbcTemplate = jdbcTemplate;
		this.sqls = sqls;
	}

	@Override
	public Throwable doInTransaction(TransactionStatus status) {
		// Entries run in the map's iteration order. On a failure the delegate has already marked
		// the status rollback-only, so returning early skips the remaining statements and the
		// whole transaction rolls back.
		for (Map.Entry<String, List<Object[]>> sql : sqls.entrySet()) {
			Throwable result = new TransactionCallbackForSql(jdbcTemplate, sql.getKey(), sql.getValue()).doInTransaction(status);
			if (null != result) {
				return result;
			}
		}
		return null;
	}

}
