/*
 * Generic accessor for the validation object linked to an error.
 */
package com.lc.ibps.base.framework.validation;

/**
 * 持有产生该错误的校验
 */
public interface IValidationObjectError<T> {

	T getValidation();

}
