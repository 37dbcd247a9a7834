/*
 * Exercises MapUniquePropertyValidator on map rows against a t_user table seeded with alice/A1 and
 * bob/B1. It covers existing and repeated values, skipped empty fields, values reserved across
 * threads until release, update mode, per-column checks, custom existence functions and skipping.
 * It also covers the row-batch paths taken above ten rows, and the clash messages built for
 * entities and maps. The validator is one shared bean, so each test resets its settings and
 * reservations afterwards.
 */
package com.lc.ibps.base.framework.validation.map;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.TestConfig;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.ObjectError;

class MapUniquePropertyValidatorTest {

	private static final Table TABLE = new DefaultTable("t_user", "用户");
	private static final Column NAME = new DefaultColumn("name", "name_", "名称");
	/**
	 * Each column gives the map key, the table column and the label used in messages.
	 */
	private static final Column CODE = new DefaultColumn("code", "code_", "编码");

	private static AnnotationConfigApplicationContext context;
	private static MapUniquePropertyValidator validator;
	private static JdbcTemplate jdbcTemplate;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(TestConfig.class);
		validator = context.getBean(MapUniquePropertyValidator.class);
		jdbcTemplate = context.getBean(JdbcTemplate.class);
		// Seeded once for the class, since no test writes to the table.
		jdbcTemplate.update("insert into t_user (id_, name_, code_) values ('1', 'alice', 'A1'), ('2', 'bob', 'B1')");
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@AfterEach
	void release() {
		// The validator is a singleton holding per-call settings. Releasing reservations and
		// clearing both flags here keeps one test from leaking into the next. Tests that use
		// update mode or a custom existence function set it again after every processAfterInvoke.
		validator.processAfterInvoke();
		validator.setSingleUniqueValue(false);
		validator.removeSkipValidation();
	}

	private static MapUniquePropertyValidation uniqueOn(Column... columns) {
		return MapUniquePropertyValidation.createMapUniquePropertyValidation(TABLE, "user", "t_user.unique", columns);
	}

	private static Map<String, Object> row(String id, String name, String code) {
		Map<String, Object> row = new HashMap<>();
		row.put("id", id);
		row.put("name", name);
		row.put("code", code);
		return row;
	}

	private static String exists(String value) {
		// For example, exists("alice") gives 数据表[用户]数据['名称'='alice']已存在！, built from the table
		// label and the column label.
		return "数据表[用户]数据['名称'='" + value + "']已存在！";
	}

	private static List<String> validate(MapUniquePropertyValidation validation, Map... rows) {
		validator.setValidation(validation);
		// Set on every call, so each check reads the seeded database.
		validator.setJdbcTemplate(jdbcTemplate);
		return validator.validate(Arrays.asList(rows)).getAllErrors().stream().map(ObjectError::getDefaultMessage).collect(Collectors.toList());
	}

	private static List<String> validateOnOtherThread(Map row) {
		// Runs on a common-pool thread, so it does not share this thread's state. The release in
		// finally stops that thread's reservations from blocking later checks.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return validate(uniqueOn(NAME), row);
			} finally {
				validator.processAfterInvoke();
			}
		}).join();
	}

	/** 10 rows with new names, then the given ones: more than ten goes through the batch paths */
	private static Map[] manyRows(Map... extra) {
		List<Map> rows = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			// new0 to new9 are distinct and absent from the table, and a null id marks an insert.
			// With the extras, the row count goes past ten.
			rows.add(row(null, "new" + i, "N" + i));
		}
		rows.addAll(Arrays.asList(extra));
		return rows.toArray(new Map[0]);
	}

	@Test
	void validateReportsExistingAndRepeatedValues() {
		// alice is stored and carol is new, so only alice is reported.
		assertEquals(Arrays.asList(exists("alice")), validate(uniqueOn(NAME), row(null, "alice", null), row(null, "carol", null)));
		validator.processAfterInvoke();
		// carol passes after the release, which proves the earlier call's reservation was freed.
		assertEquals(Arrays.asList(), validate(uniqueOn(NAME), row(null, "carol", null)));
		validator.processAfterInvoke();
		// dave is not stored, but a repeat within one call flags both rows.
		assertEquals(Arrays.asList(exists("dave"), exists("dave")), validate(uniqueOn(NAME), row(null, "dave", null), row(null, "dave", null)));
	}

	@Test
	void validateWithoutJdbcTemplateReportsIt() {
		validator.setValidation(uniqueOn(NAME));
		// No template was set in this test, and the gap comes back as an error message rather than
		// an exception.
		List<ObjectError> errors = validator.validate(Arrays.asList(row(null, "carol", null))).getAllErrors();
		assertEquals("Function 'repository' is null.", errors.get(0).getDefaultMessage());
	}

	@Test
	void emptyUniqueFieldsAreSkipped() {
		// A null name is skipped, code is not checked, and erin is new.
		assertEquals(Arrays.asList(), validate(uniqueOn(NAME), row(null, null, "X1"), row(null, "erin", null)));
		validator.processAfterInvoke();
		// With both columns, the empty code is skipped and the name alone still matches alice.
		assertEquals(Arrays.asList(exists("alice")), validate(uniqueOn(NAME, CODE), row(null, "alice", "")));
	}

	@Test
	void reservedValuesClashAcrossThreadsUntilReleased() {
		assertEquals(Arrays.asList(), validate(uniqueOn(NAME), row(null, "frank", null)));
		// This thread's unreleased "frank" blocks the same value on another thread.
		assertEquals(Arrays.asList(exists("frank")), validateOnOtherThread(row(null, "frank", null)));
		validator.processAfterInvoke();
		assertEquals(Arrays.asList(), validateOnOtherThread(row(null, "frank", null)));

		// Inside a transaction, processAfterInvoke does not free the value at once. The other
		// thread still clashes until the transaction completes, after which it passes.
		context.getBean(TransactionTemplate.class).execute(status -> {
			assertEquals(Arrays.asList(), validate(uniqueOn(NAME), row(null, "frank", null)));
			validator.processAfterInvoke();
			assertEquals(Arrays.asList(exists("frank")), validateOnOtherThread(row(null, "frank", null)));
			return null;
		});
		assertEquals(Arrays.asList(), validateOnOtherThread(row(null, "frank", null)));
	}

	@Test
	void updateIgnoresTheRowsOwnValues() {
		validator.setUpdate(true);
		// Update mode with id 1 treats the row's own name as no clash.
		assertEquals(Arrays.asList(), validate(uniqueOn(NAME), row("1", "alice", "A1")));
		validator.processAfterInvoke();
		validator.setUpdate(true);
		// Renaming row 1 to bob clashes with row 2.
		assertEquals(Arrays.asList(exists("bob")), validate(uniqueOn(NAME), row("1", "bob", "A1")));
		validator.processAfterInvoke();
		validator.setUpdate(true);
		validator.setSingleUniqueValue(true);
		// Per-column checks: alice belongs to row 1 and A2 is unused, so nothing is reported.
		assertEquals(Arrays.asList(), validate(uniqueOn(NAME, CODE), row("1", "alice", "A2")));
		validator.processAfterInvoke();
		validator.setUpdate(true);
		// The same rule holds on the batch path, with ten new rows in front.
		assertEquals(Arrays.asList(), validate(uniqueOn(NAME, CODE), manyRows(row("1", "alice", "A2"))));
	}

	@Test
	void singleUniqueValueChecksEachColumnOnItsOwn() {
		// Checked as a pair, alice with Z9 exists nowhere, so there is no error.
		assertEquals(Arrays.asList(), validate(uniqueOn(NAME, CODE), row(null, "alice", "Z9")));
		validator.processAfterInvoke();
		validator.setSingleUniqueValue(true);
		// Checked per column, alice alone matches. The message names only the clashing column.
		assertEquals(Arrays.asList(exists("alice")), validate(uniqueOn(NAME, CODE), row(null, "alice", "Z9")));
	}

	@Test
	void customExistFunctionAndSkip() {
		// The function replaces the database lookup: carol is reported though not stored, and
		// alice passes though stored.
		validator.setExistInDBExecutionForInsert(map -> "carol".equals(((Map) map).get("name")));
		assertEquals(Arrays.asList(exists("carol")), validate(uniqueOn(NAME), row(null, "carol", null), row(null, "alice", null)));
		validator.processAfterInvoke();
		validator.setExistInDBExecutionForInsert(map -> "carol".equals(((Map) map).get("name")));
		assertEquals(Arrays.asList(exists("carol")), validate(uniqueOn(NAME), manyRows(row(null, "carol", null), row(null, "alice", null))));
		validator.processAfterInvoke();
		validator.setSkipValidation();
		// When skipped, validate returns null, not an empty error list.
		assertNull(validator.validate(Arrays.asList(row(null, "alice", null))));
	}

	@Test
	void moreThanTenRowsGoThroughTheBatchPaths() {
		// Twelve rows: alice with an empty code, and one row with no name. Three configurations
		// below each report alice once.
		Map[] rows = manyRows(row(null, "alice", ""), row(null, null, "X1"));
		assertEquals(Arrays.asList(exists("alice")), validate(uniqueOn(NAME), rows));
		validator.processAfterInvoke();
		assertEquals(Arrays.asList(exists("alice")), validate(uniqueOn(NAME, CODE), rows));
		validator.processAfterInvoke();
		validator.setSingleUniqueValue(true);
		assertEquals(Arrays.asList(exists("alice")), validate(uniqueOn(NAME), rows));
		validator.processAfterInvoke();
		// A value repeated within the batch flags both rows.
		assertEquals(Arrays.asList(exists("carol"), exists("carol")), validate(uniqueOn(NAME), manyRows(row(null, "carol", ""), row(null, "carol", ""))));
	}

	@Test
	void errorMessagesFromEntityAndMap() {
		User user = new User();
		user.id = "1";
		user.name = "bob";
		// Entity messages carry no table part.
		assertEquals("数据['名称'='bob']已存在！", UniquePropertyValidation.createUniquePropertyValidation(User.class, NAME).createUniquePropertyMultipleError(user).getDefaultMessage());
		// With no columns given, the message falls back to the id, labelled 主键.
		assertEquals("数据['主键'='1']已存在！", UniquePropertyValidation.createUniquePropertyValidation(User.class).createUniquePropertyMultipleError(user).getDefaultMessage());
		// The map version prefixes the table label, here 用户.
		assertEquals("数据表[用户]数据['主键'='1']已存在！", uniqueOn().createUniquePropertyMultipleError(row("1", "bob", null)).getDefaultMessage());
	}

	static class User {
		String id;
		String name;
	}

}
