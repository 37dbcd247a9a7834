/*
 * Hands out Spring JdbcTemplate instances by data source alias and runs SQL batches inside a
 * programmatic transaction. An empty or default alias gets the injected template. Any other alias
 * is resolved once through TableMetaUtil and cached in a map held by an InheritableThreadLocal, so
 * a thread and the threads it later starts reuse the lookup until remove() is called.
 */
package com.lc.ibps.base.db.jdbc;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.util.TableMetaUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcTemplateProvider {

	@Resource
	protected JdbcTemplate jdbcTemplate;

	@Autowired
	private TransactionTemplate transactionTemplate;

	// 线程变量，保持其他DS的jdbcTemplate，不需要每次都查询一遍
	private ThreadLocal<Map<String, JdbcTemplate>> jdbcTemplate4otherDsMap = new InheritableThreadLocal<Map<String, JdbcTemplate>>();

	public JdbcTemplateProvider() {
	}

	public JdbcTemplateProvider(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Clears only the calling thread's cache; child threads that inherited the map keep their
	 * reference to it.
	 */
	public void remove() {
		jdbcTemplate4otherDsMap.remove();
	}

	public Map<String, JdbcTemplate> getJdbcTemplate4otherDsMap() {
		// Creates the map lazily on a thread's first request, so callers never receive null.
		if (null == jdbcTemplate4otherDsMap.get()) {
			Map<String, JdbcTemplate> map = new ConcurrentHashMap<String, JdbcTemplate>();
			jdbcTemplate4otherDsMap.set(map);
		}
		return jdbcTemplate4otherDsMap.get();
	}

	public JdbcTemplate getJdbcTemplate(String dsAlias) {
		// The default-alias check ignores case, but the cache keys below do not, so 'DS1' and
		// 'ds1' get separate entries.
		if (StringUtil.isEmpty(dsAlias) || (DataSourceUtil.getDefaultDsAlias().equalsIgnoreCase(dsAlias))) {
			return jdbcTemplate;
		}
		Map<String, JdbcTemplate> map = getJdbcTemplate4otherDsMap();
		if (map.containsKey(dsAlias)) {
			return map.get(dsAlias);
		}
		JdbcTemplate jdbcTemplateOther = TableMetaUtil.getJdbcTemplateByDsAlias(dsAlias);
		map.put(dsAlias, jdbcTemplateOther);
		return jdbcTemplateOther;
	}

	public void executeSqlInTranscation(String sql, List<Object[]> args) {
		// Always runs on the default template, whatever alias is in use. The callback reports
		// failure by returning a Throwable instead of throwing; null means success, and anything
		// else is rethrown wrapped in a RuntimeException.
		Throwable result = transactionTemplate.execute(new TransactionCallbackForSql(jdbcTemplate, sql, args));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

	public void executeSqlsInTranscation(Map<String, List<Object[]>> sqls) {
		Throwable result = transactionTemplate.execute(new TransactionCallbackForSqls(jdbcTemplate, sqls));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

}
