/*
 * Checks JdbcTemplateProvider against the H2 test wiring. Batch execution must write every row or
 * none, and a multi-statement run must apply every statement in order or none. Templates are
 * resolved per alias and kept per thread until remove() is called. One context is shared by all
 * tests, and the table is emptied before each test, because each one inserts id 1.
 */
package com.lc.ibps.base.db.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.TestConfig;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

class JdbcTemplateProviderTest {

	private static final String INSERT = "insert into t_user (id_, name_, code_) values (?, ?, ?)";

	private static AnnotationConfigApplicationContext context;
	private static JdbcTemplateProvider provider;
	private static JdbcTemplate jdbcTemplate;

	/**
	 * Started once per class, so all tests share one database and one provider.
	 */
	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(TestConfig.class);
		provider = context.getBean(JdbcTemplateProvider.class);
		jdbcTemplate = context.getBean(JdbcTemplate.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@BeforeEach
	void clean() {
		// Both tests insert id 1, so without this cleanup the second test would fail on the
		// duplicate key.
		jdbcTemplate.update("delete from t_user");
	}

	private static List<String> names() {
		// Ordering by id_ makes the list comparisons deterministic.
		return jdbcTemplate.queryForList("select name_ from t_user order by id_", String.class);
	}

	@Test
	void executeSqlInTranscationWritesAllRowsOrNone() {
		provider.executeSqlInTranscation(INSERT, Arrays.asList(new Object[] { "1", "a", "A" }, new Object[] { "2", "b", "B" }));
		assertEquals(Arrays.asList("a", "b"), names());

		// Row 3 is written first, then id 1 clashes. Its absence afterwards proves the rollback
		// covers the earlier row.
		RuntimeException e = assertThrows(RuntimeException.class, () -> provider.executeSqlInTranscation(INSERT,
				Arrays.asList(new Object[] { "3", "c", "C" }, new Object[] { "1", "d", "D" })));
		assertInstanceOf(DuplicateKeyException.class, e.getCause());
		assertEquals(Arrays.asList("a", "b"), names());
	}

	@Test
	void executeSqlsInTranscationWritesAllStatementsOrNone() {
		// LinkedHashMap keeps insertion order, and the update only finds its row because the
		// insert runs first.
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		sqls.put(INSERT, Arrays.<Object[]>asList(new Object[] { "1", "a", "A" }));
		sqls.put("update t_user set name_ = ? where id_ = ?", Arrays.<Object[]>asList(new Object[] { "b", "1" }));
		provider.executeSqlsInTranscation(sqls);
		assertEquals(Arrays.asList("b"), names());

		sqls.clear();
		// The update succeeds on row 1, then the insert of id 1 fails. The name staying "b" shows
		// the update was undone too.
		sqls.put("update t_user set name_ = ? where id_ = ?", Arrays.<Object[]>asList(new Object[] { "c", "1" }));
		sqls.put(INSERT, Arrays.<Object[]>asList(new Object[] { "1", "d", "D" }));
		assertThrows(RuntimeException.class, () -> provider.executeSqlsInTranscation(sqls));
		assertEquals(Arrays.asList("b"), names());
	}

	@Test
	void getJdbcTemplateKeepsOtherAliasesForTheThread() {
		// An empty alias and "DATASOURCE", the default bean name in other case, both resolve to
		// the default template.
		assertSame(jdbcTemplate, provider.getJdbcTemplate(""));
		assertSame(jdbcTemplate, provider.getJdbcTemplate("DATASOURCE"));

		JdbcTemplate other = provider.getJdbcTemplate("otherDs");
		assertSame(context.getBean("otherDs"), other.getDataSource());
		// A second lookup on the same thread returns the cached instance.
		assertSame(other, provider.getJdbcTemplate("otherDs"));
		provider.remove();
		// After remove() the cache for this thread is empty, so a new template is built.
		assertNotSame(other, provider.getJdbcTemplate("otherDs"));
	}

}
