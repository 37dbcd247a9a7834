package com.lc.ibps.base.framework.validation;

/**
 * 实体校验
 */
public interface Validation {

}
