package com.lc.ibps.base.db.tenant.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the tenant service, whose real implementations live in other programs
 * (the platform provider, reached remotely). Holds tenants in memory, keyed by "id";
 * a tenant whose "status" is "passed" is returned by findAllPassed.
 */
public class InMemoryTenantQueryService implements ITenantQueryService {

	private final Map<String, Map<String, Object>> tenants = new ConcurrentHashMap<String, Map<String, Object>>();

	public void save(Map<String, Object> tenant) {
		tenants.put(tenant.get("id").toString(), tenant);
	}

	@Override
	public Map<String, Object> get(String id) {
		return tenants.get(id);
	}

	@Override
	public List<Map> findAllPassed() {
		List<Map> passed = new ArrayList<Map>();
		for (Map<String, Object> tenant : tenants.values()) {
			if ("passed".equals(tenant.get("status"))) {
				passed.add(tenant);
			}
		}
		return passed;
	}

}
