/*
 * Fetches tenant records through a query service bean chosen on every call. Applications whose
 * name is listed in app.tenant.local.ids use localTenantQueryService, and all others use
 * remoteTenantQueryService. get also rejects tenants whose schema is not ready.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.service.ITenantQueryService;
import com.lc.ibps.base.saas.constants.TenantSchemaStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 租户查询工具类。
 */
public class TenantQueryUtil {
	
	
	/**
	 * 查询获取
	 * @param id
	 * @return
	 */
	public static Map<String,Object> get(String id){
		ITenantQueryService tenantQueryService = getQuery();
		Map<String,Object> po = tenantQueryService.get(id);
		// A tenant that is found must have schemaStatus equal to CREATED and a non-blank schema.
		// An empty result is returned as-is, not rejected.
		if(BeanUtils.isNotEmpty(po) && ( !TenantSchemaStatus.CREATED.getValue().equals(po.get("schemaStatus")) || BeanUtils.isEmpty(po.get("schema")) || StringUtil.isBlank(po.get("schema").toString()))){
			throw new BaseException("租户空间未创建！");
		}
		return po;
	}
	
	/**
	 * 查询获取所有通过的租户
	 * @return
	 */
	public static List<Map> findAllPassed(){
		ITenantQueryService tenantQueryService = getQuery();
		return tenantQueryService.findAllPassed();
	}
	
	private static ITenantQueryService getQuery(){
		ITenantQueryService tenantGetService= (ITenantQueryService)AppUtil.getBean("remoteTenantQueryService");
		// The value is split on commas with no trimming, so a name padded with spaces in the
		// property would not match the application name.
		String providerIdsStr = AppUtil.getProperty("app.tenant.local.ids", "ibps-oauthserver-provider,ibps-platform-provider");
		String[] providerIdsArr = providerIdsStr.split(",");
		List<String> providerIdsList = Arrays.asList(providerIdsArr);
		String currentProviderId = AppUtil.getApplicationName();
		//认证中心provider、平台provider需要使用直连操作进行操作
		if(providerIdsList.contains(currentProviderId)){
			tenantGetService= (ITenantQueryService)AppUtil.getBean("localTenantQueryService");
		}
		return tenantGetService;
	}
}
