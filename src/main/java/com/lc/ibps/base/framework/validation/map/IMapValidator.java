/*
 * Validator over data maps whose validation of type T is set and read through a getter and setter
 * pair.
 */
package com.lc.ibps.base.framework.validation.map;

/**
 * 数据Map校验器
 */
public interface IMapValidator<T> {

    T getValidation();

    void setValidation(T validation);

}
