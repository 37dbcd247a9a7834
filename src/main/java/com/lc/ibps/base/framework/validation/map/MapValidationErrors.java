/*
 * Collects Spring ObjectErrors from data-map validation and decides from them whether later
 * processing should go on.
 */
package com.lc.ibps.base.framework.validation.map;

import java.util.ArrayList;
import java.util.List;

import org.springframework.validation.ObjectError;

/**
 * 数据Map校验结果
 */
public class MapValidationErrors {

    private final List<ObjectError> errors = new ArrayList<>();

    public void addError(ObjectError error) {
        errors.add(error);
    }

    public void addErrors(List<ObjectError> errors) {
        this.errors.addAll(errors);
    }

    /**
     * 待继续校验的数据，一个请求中只要有一个错误就不再继续后续处理
     */
    public List<Object> filterValidObjects(List<Object> objects) {
        // Once any error is recorded, every object is dropped and a new empty list comes back;
        // otherwise the input list itself is returned.
        return hasErrors() ? new ArrayList<>() : objects;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it also change what hasErrors
     * reports.
     */
    public List<ObjectError> getAllErrors() {
        return errors;
    }

}
