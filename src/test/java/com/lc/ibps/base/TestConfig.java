/*
 * Spring wiring for the tests and the example. It defines two H2 in-memory databases, a template
 * and transaction template on the default one, and the library's beans. Because the configuration
 * class is proxied, calls to dataSource() inside it return the single bean, so the template, the
 * transaction manager and the provider's default all use one database. Each new context gets fresh
 * databases, so test classes never see each other's rows.
 */
package com.lc.ibps.base;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.tenant.service.InMemoryTenantQueryService;
import com.lc.ibps.base.framework.validation.DefaultConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 应用的装配：H2内存数据源（默认"dataSource"，另一个别名"otherDs"）及本库的bean。
 */
@Configuration
public class TestConfig {

	@Bean
	public DataSource dataSource() {
		// generateUniqueName gives each context its own database. schema.sql creates t_user with
		// columns id_, name_ and code_, with id_ unique, as the duplicate-key tests rely on.
		return new EmbeddedDatabaseBuilder().generateUniqueName(true).setType(EmbeddedDatabaseType.H2).addScript("schema.sql").build();
	}

	@Bean
	public DataSource otherDs() {
		// Has no schema. Only its identity is used, to show that an alias resolves to this bean.
		return new EmbeddedDatabaseBuilder().generateUniqueName(true).setType(EmbeddedDatabaseType.H2).build();
	}

	@Bean
	public JdbcTemplate jdbcTemplate() {
		// Inside the proxied configuration, dataSource() returns the singleton bean, not a new
		// database.
		return new JdbcTemplate(dataSource());
	}

	@Bean
	public TransactionTemplate transactionTemplate() {
		// Shares the template's database, so work run through it commits or rolls back the
		// template's own writes.
		return new TransactionTemplate(new DataSourceTransactionManager(dataSource()));
	}

	@Bean
	public AppUtil appUtil() {
		return new AppUtil();
	}

	@Bean
	public JdbcTemplateProvider jdbcTemplateProvider() {
		return new JdbcTemplateProvider();
	}

	/**
	 * Two beans of the same type, so lookups must go by name: getBean by type alone is ambiguous
	 * here.
	 */
	@Bean
	public InMemoryTenantQueryService localTenantQueryService() {
		return new InMemoryTenantQueryService();
	}

	@Bean
	public InMemoryTenantQueryService remoteTenantQueryService() {
		return new InMemoryTenantQueryService();
	}

	@Bean
	public DefaultConcurrentCollectionManager concurrentCollectionManager() {
		return new DefaultConcurrentCollectionManager();
	}

	@Bean
	public MapUniquePropertyValidator mapUniquePropertyValidator() {
		return new MapUniquePropertyValidator();
	}

}
