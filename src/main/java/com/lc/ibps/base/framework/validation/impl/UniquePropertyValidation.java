/*
 * Describes a uniqueness rule for an entity and builds Spring ObjectError instances when that rule
 * or its wiring fails. The rule holds the entity's simple and full names, a primary-key column and
 * the columns whose combined values must be unique. Constructors and static factories fill the
 * same fields, defaulting the key to an id column and using that column as the only unique one
 * when none is given. Each error is a UniquePropertyObjectError named after the entity, with a
 * back reference to this validation.
 */
package com.lc.ibps.base.framework.validation.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ReflectUtil;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.Collections;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.validation.IValidationObjectError;
import com.lc.ibps.base.framework.validation.Validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.util.Assert;
import org.springframework.validation.ObjectError;

public class UniquePropertyValidation implements Validation {

	/**
	 * Created per instance before any constructor body runs, so every constructor can use it as
	 * the fallback key and unique column.
	 */
	private Column defaultPkProperty = new DefaultColumn("id", "id_", "主键");

	private String name;
	private String fullName;

	private Column pkProperty;
	/**
	 * Never null. Constructors and setters only add to it, and the getter returns this same list.
	 */
	private List<Column> uniqueProperties = new ArrayList<Column>();

	public static UniquePropertyValidation createUniquePropertyValidation(Class entity,
			Column... uniqueProperties) {
		return new UniquePropertyValidation(entity, uniqueProperties);
	}

	public static UniquePropertyValidation createUniquePropertyValidation(
			Column pkProperty, Class entity, Column... uniqueProperties) {
		return new UniquePropertyValidation(pkProperty, entity,
				uniqueProperties);
	}

	public static UniquePropertyValidation createUniquePropertyValidation(
			String name, String fullName, Column... uniqueProperties) {
		return new UniquePropertyValidation(name, fullName, uniqueProperties);
	}

	public static UniquePropertyValidation createUniquePropertyValidation(
			Column pkProperty, String name, String fullName,
			Column... uniqueProperties) {
		return new UniquePropertyValidation(pkProperty, name, fullName,
				uniqueProperties);
	}

	/**
	 * Leaves name, fullName and pkProperty null and the unique list empty; they are filled through
	 * the setters.
	 */
	public UniquePropertyValidation() {
	}

	public UniquePropertyValidation(Class entity, Column... uniqueProperties) {
		Assert.notNull(entity, "parameter 'entity' is required");

		setName(entity.getSimpleName());
		setFullName(entity.getName());
		setPkProperty(defaultPkProperty);
		// ArrayUtils.isEmpty treats a null and a zero-length varargs array alike, so
		// createUniquePropertyValidation(User.class) ends with the id column as the only unique
		// property.
		if (ArrayUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(defaultPkProperty);
		} else {
			this.uniqueProperties.addAll(Arrays.asList(uniqueProperties));
		}
	}

	public UniquePropertyValidation(Column pkProperty, Class entity,
			Column... uniqueProperties) {
		Assert.notNull(pkProperty, "parameter 'pkProperty' is required");
		Assert.notNull(entity, "parameter 'entity' is required");

		setName(entity.getSimpleName());
		setFullName(entity.getName());
		setPkProperty(pkProperty);
		// An empty varargs array adds defaultPkProperty as the unique column here too, independent
		// of the pkProperty argument.
		if (ArrayUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(defaultPkProperty);
		} else {
			this.uniqueProperties.addAll(Arrays.asList(uniqueProperties));
		}
	}

	public UniquePropertyValidation(String name, String fullName,
			Column... uniqueProperties) {
		Assert.hasText(name, "parameter 'name' is required");
		Assert.hasText(fullName, "parameter 'fullName' is required");

		setName(name);
		setFullName(fullName);
		setPkProperty(defaultPkProperty);
		if (ArrayUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(defaultPkProperty);
		} else {
			this.uniqueProperties.addAll(Arrays.asList(uniqueProperties));
		}
	}

	public UniquePropertyValidation(Column pkProperty, String name,
			String fullName, Column... uniqueProperties) {
		Assert.notNull(pkProperty, "parameter 'pkProperty' is required");
		Assert.hasText(name, "parameter 'name' is required");
		Assert.hasText(fullName, "parameter 'fullName' is required");

		setName(name);
		setFullName(fullName);
		setPkProperty(pkProperty);
		if (ArrayUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(defaultPkProperty);
		} else {
			this.uniqueProperties.addAll(Arrays.asList(uniqueProperties));
		}
	}

	/**
	 * 并发错误
	 * @param dataObject
	 * @param uniqueProperties
	 * @return
	 */
	public ObjectError createUniquePropertyConcurrentError(Object dataObject,
			List<Column> uniqueProperties) {
		Assert.notNull(dataObject, "parameter 'dataObject' is required");
		// The message is built only from the list passed in; a null or empty list fails with
		// BaseException before any reflection.
		if (Collections.isEmpty(uniqueProperties)) {
			throw new BaseException("parameter 'uniquePropertyNames' is required");
		}
		List<String> uniqueValueList = new ArrayList<String>();

		for(Column uniqueProperty : uniqueProperties){
			// Skipped columns and fields whose value BeanUtils treats as empty leave no entry, so
			// if every column is dropped the message reads 数据[]已存在！.
			if(uniqueProperty.isSkip()) continue;
			// Reads the field named by attrCode directly through Hutool reflection, not through a
			// getter.
			Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
			if(BeanUtils.isEmpty(value)) continue;
			String msg = "'" + uniqueProperty.getComment() + "'='" + value.toString() + "'";
			uniqueValueList.add(msg);
		}
		// Example: columns with comments 编码 and 名称 holding A1 and B2 give
		// 数据['编码'='A1','名称'='B2']已存在！.
		String errorMessage = "数据[" + StringUtil.join(uniqueValueList, ",") + "]已存在！";
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(
				getName(), errorMessage);
		// The outer class may set the nested class's private field directly; getValidation returns
		// this back reference.
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	/**
	 * 多条数据错误
	 * @param dataObject
	 * @return
	 */
	public ObjectError createUniquePropertyMultipleError(Object dataObject) {
		// Uses this rule's own unique columns, while the exist variant takes the list from the
		// caller. All three share one message format.
		return createUniquePropertyConcurrentError(dataObject, uniqueProperties);
	}

	/**
	 * 存在错误
	 * @param dataObject
	 * @param uniqueProperties
	 * @return
	 */
	public ObjectError createUniquePropertyExistError(Object dataObject,
			List<Column> uniqueProperties) {
		return createUniquePropertyConcurrentError(dataObject, uniqueProperties);
	}

	/**
	 * This method and the next three report a missing function in an English message, named by the
	 * entity like the uniqueness errors.
	 */
	public ObjectError createRepositoryNullError() {
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(
				getName(), "Function 'repository' is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	public ObjectError createFromDBExecutionNullError() {
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(
				getName(), "Function 'FromDBExecution' is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	public ObjectError createExistInDBExecutionForInsertNullError() {
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(
				getName(), "Function 'ExistInDBExecutionForInsert' is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	public ObjectError createExistInDBExecutionForUpdateNullError() {
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(
				getName(), "Function 'ExistInDBExecutionForUpdate' is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	public List<Column> getUniqueProperties() {
		return uniqueProperties;
	}

	public void setUniqueProperties(List<Column> uniqueProperties) {
		// Appends instead of replacing, ignores null or empty input and removes no duplicates,
		// unlike addUniqueProperty.
		if(CollectionUtil.isNotEmpty(uniqueProperties)){
			this.uniqueProperties.addAll(uniqueProperties);
		}
	}

	public void addUniqueProperty(Column uniqueProperty) {
		if(BeanUtils.isNotEmpty(uniqueProperty)){
			// Removing an equal column first leaves a repeated add with a single copy (by
			// Column.equals), moved to the end. A null or empty column is ignored.
			uniqueProperties.remove(uniqueProperty);
			uniqueProperties.add(uniqueProperty);
		}
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Column getPkProperty() {
		return pkProperty;
	}

	public void setPkProperty(Column pkProperty) {
		this.pkProperty = pkProperty;
	}

	/**
	 * ObjectError subtype that also implements IValidationObjectError, so a handler can get from
	 * an error back to the UniquePropertyValidation that produced it.
	 */
	public static class UniquePropertyObjectError extends ObjectError implements
			IValidationObjectError<UniquePropertyValidation> {
		private static final long serialVersionUID = 4423255856494644964L;
		private UniquePropertyValidation validation;

		public UniquePropertyObjectError(String objectName,
                                         String errorMessage) {
			super(objectName, errorMessage);
		}

		@Override
		public UniquePropertyValidation getValidation() {
			return validation;
		}
	}

}
