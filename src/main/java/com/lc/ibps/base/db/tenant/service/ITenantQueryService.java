/*
 * Lookup of tenant records as maps, either one by id or the list returned by findAllPassed.
 */
package com.lc.ibps.base.db.tenant.service;

import java.util.List;
import java.util.Map;

/**
 * 租户查询服务，实现由租户服务提供（本地直连或远程）。
 */
public interface ITenantQueryService {

	Map<String, Object> get(String id);

	List<Map> findAllPassed();

}
