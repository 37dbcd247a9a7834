/*
 * Walks through the library against the test wiring. It shows a committed batch insert, a batch
 * that fails on a duplicate id and leaves no rows behind, template lookup by data source alias,
 * tenant lookup with one tenant refused, unique-name checks on map rows, and the clash message for
 * an entity. Each step reads the state left by the previous one, such as the rows written at the
 * start and the tenants saved in the remote service.
 */
package com.lc.ibps.base;

import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.service.InMemoryTenantQueryService;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidation;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidation;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;
import com.lc.ibps.base.framework.validation.map.MapValidationErrors;
import com.lc.ibps.base.saas.constants.TenantSchemaStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.validation.ObjectError;

/**
 * 示例：用测试的装配启动Spring上下文，依次运行每项功能并打印结果。
 */
public class Example {

	public static void main(String[] args) {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(TestConfig.class)) {
			JdbcTemplateProvider provider = context.getBean(JdbcTemplateProvider.class);
			JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
			String insert = "insert into t_user (id_, name_, code_) values (?, ?, ?)";
			// Both rows go in one transaction, so afterwards the table holds alice and bob.
			provider.executeSqlInTranscation(insert, Arrays.asList(new Object[] { "1", "alice", "A1" }, new Object[] { "2", "bob", "B1" }));
			System.out.println("written: " + jdbcTemplate.queryForList("select * from t_user"));
			try {
				// Row 3 inserts, but id 1 already exists. The whole batch is undone, so carol
				// never appears.
				provider.executeSqlInTranscation(insert, Arrays.asList(new Object[] { "3", "carol", "C1" }, new Object[] { "1", "dave", "D1" }));
			} catch (RuntimeException e) {
				// The provider rethrows with the database error as cause, here a
				// DuplicateKeyException, and the names listed are still alice and bob.
				System.out.println("batch rolled back: " + e.getCause().getClass().getSimpleName() + ", rows now " + jdbcTemplate.queryForList("select name_ from t_user", String.class));
			}
			// Prints true, because the template built for alias "otherDs" wraps the bean of that
			// name.
			System.out.println("template for 'otherDs' uses its DataSource: " + (provider.getJdbcTemplate("otherDs").getDataSource() == context.getBean("otherDs")));

			// TenantQueryUtil answers from the bean named remoteTenantQueryService unless the
			// running application is listed as local, so the tenants are saved there.
			InMemoryTenantQueryService tenants = context.getBean("remoteTenantQueryService", InMemoryTenantQueryService.class);
			tenants.save(tenant("t1", TenantSchemaStatus.CREATED.getValue(), "schema_t1"));
			// t2's schema status is not CREATED, so get throws a BaseException instead of
			// returning it.
			tenants.save(tenant("t2", "creating", ""));
			System.out.println("tenant t1: " + TenantQueryUtil.get("t1"));
			try {
				TenantQueryUtil.get("t2");
			} catch (RuntimeException e) {
				System.out.println("tenant t2: " + e.getMessage());
			}
			// Both tenants carry status "passed", so this prints 2.
			System.out.println("passed tenants: " + TenantQueryUtil.findAllPassed().size());

			Column name = new DefaultColumn("name", "name_", "名称");
			MapUniquePropertyValidator validator = context.getBean(MapUniquePropertyValidator.class);
			// Checks property "name" against column name_ of t_user. The validator keeps this
			// setting between calls.
			validator.setValidation(MapUniquePropertyValidation.createMapUniquePropertyValidation(new DefaultTable("t_user", "用户"), "user", "t_user.unique", name));
			validator.setJdbcTemplate(jdbcTemplate);
			// "erin" is new and gives no error, "alice" is already stored and gives one message,
			// and the empty value is skipped.
			for (String value : new String[] { "erin", "alice", "" }) {
				print("validate name '" + value + "'", validator.validate(Arrays.asList(Collections.singletonMap("name", value))));
			}
			Map<String, String> frank = Collections.singletonMap("name", "frank");
			// The same value twice in one call reports both rows, even though frank is not in the
			// table.
			print("validate name 'frank' twice", validator.validate(Arrays.asList(frank, frank)));
			// Releases the values this thread reserved during validation, so other threads may use
			// them again.
			validator.processAfterInvoke();

			User user = new User();
			user.name = "bob";
			// Builds the clash message for an entity from its name property, with no table part.
			System.out.println("entity: " + UniquePropertyValidation.createUniquePropertyValidation(User.class, name).createUniquePropertyMultipleError(user).getDefaultMessage());
		}
	}

	/**
	 * Each tenant is marked "passed", so it counts for findAllPassed.
	 */
	private static Map<String, Object> tenant(String id, String schemaStatus, String schema) {
		Map<String, Object> tenant = new HashMap<>();
		tenant.put("id", id);
		tenant.put("schemaStatus", schemaStatus);
		tenant.put("schema", schema);
		tenant.put("status", "passed");
		return tenant;
	}

	private static void print(String title, MapValidationErrors errors) {
		System.out.println(title + " -> " + errors.getAllErrors().stream().map(ObjectError::getDefaultMessage).collect(Collectors.toList()));
	}

	static class User {
		String name;
	}

}
