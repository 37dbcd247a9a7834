/*
 * Same accessor pattern as IValidationObjectError, used for errors from data-map validation.
 */
package com.lc.ibps.base.framework.validation.map;

/**
 * 持有产生该错误的数据Map校验
 */
public interface IMapValidationObjectError<T> {

    T getValidation();

}
