package com.lc.ibps.base.framework.validation.map;

/**
 * 数据Map校验
 */
public interface MapValidation {

}
