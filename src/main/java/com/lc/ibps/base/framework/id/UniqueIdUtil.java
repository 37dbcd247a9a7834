/*
 * Hands out string IDs from Hutool's shared Snowflake generator, which yields numeric, roughly
 * time-ordered values.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

public class UniqueIdUtil {

	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}

}
