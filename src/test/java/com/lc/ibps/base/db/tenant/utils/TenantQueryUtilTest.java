/*
 * Checks TenantQueryUtil's lookup rules. A tenant is returned only when its schema status is
 * CREATED and its schema is not blank. Unknown ids yield null, and findAllPassed lists the tenants
 * marked passed. A separate test shows which applications are served by the local service instead
 * of the remote one. Tenants are seeded once into both services, with t1 given a different schema
 * locally, so the schema value tells which service answered.
 */
package com.lc.ibps.base.db.tenant.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.TestConfig;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.tenant.service.InMemoryTenantQueryService;
import com.lc.ibps.base.saas.constants.TenantSchemaStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TenantQueryUtilTest {

	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(TestConfig.class);
		InMemoryTenantQueryService remote = context.getBean("remoteTenantQueryService", InMemoryTenantQueryService.class);
		// t1 is complete, t2 has a schema but is still creating, and t3 is CREATED with a blank
		// schema and is not passed.
		remote.save(tenant("t1", TenantSchemaStatus.CREATED.getValue(), "schema_t1", "passed"));
		remote.save(tenant("t2", "creating", "schema_t2", "passed"));
		remote.save(tenant("t3", TenantSchemaStatus.CREATED.getValue(), " ", "auditing"));
		// Same id as the remote t1 but schema local_t1, which marks answers from the local
		// service.
		context.getBean("localTenantQueryService", InMemoryTenantQueryService.class)
				.save(tenant("t1", TenantSchemaStatus.CREATED.getValue(), "local_t1", "passed"));
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	private static Map<String, Object> tenant(String id, String schemaStatus, String schema, String status) {
		Map<String, Object> tenant = new HashMap<>();
		tenant.put("id", id);
		tenant.put("schemaStatus", schemaStatus);
		tenant.put("schema", schema);
		tenant.put("status", status);
		return tenant;
	}

	@Test
	void getRefusesATenantWithoutSchema() {
		assertEquals("schema_t1", TenantQueryUtil.get("t1").get("schema"));
		// An unknown id gives null rather than an exception.
		assertNull(TenantQueryUtil.get("unknown"));
		// t2 fails on its status and t3 on its blank schema, yet both give the same message.
		for (String id : new String[] { "t2", "t3" }) {
			BaseException e = assertThrows(BaseException.class, () -> TenantQueryUtil.get(id));
			assertEquals("租户空间未创建！", e.getMessage());
		}
	}

	@Test
	void findAllPassedGivesThePassedTenants() {
		// Sorted because the stored order is not fixed. t3 is left out because its status is
		// "auditing".
		List<Object> ids = TenantQueryUtil.findAllPassed().stream().map(t -> t.get("id")).sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList("t1", "t2"), ids);
	}

	@Test
	void localServiceServesTheListedApplications() {
		// System properties are global to the JVM, so finally clears them and the other tests keep
		// using the remote service.
		try {
			System.setProperty("spring.application.name", "ibps-platform-provider");
			// The platform provider's own name uses the local service by default.
			assertEquals("local_t1", TenantQueryUtil.get("t1").get("schema"));
			System.setProperty("app.tenant.local.ids", "my-app");
			// Once a local id list is set, the provider is no longer served locally, because only
			// listed names are.
			assertEquals("schema_t1", TenantQueryUtil.get("t1").get("schema"));
			System.setProperty("spring.application.name", "my-app");
			// The application named in the list now gets local_t1.
			assertEquals("local_t1", TenantQueryUtil.get("t1").get("schema"));
		} finally {
			System.clearProperty("spring.application.name");
			System.clearProperty("app.tenant.local.ids");
		}
	}

}
