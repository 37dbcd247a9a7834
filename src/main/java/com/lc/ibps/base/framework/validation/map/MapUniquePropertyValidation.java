/*
 * Describes a uniqueness constraint over map-shaped records of a Table and turns detected
 * conflicts into Spring ObjectError instances. Construction fixes the table, the primary-key
 * column, a name, a full name and the columns whose combined values must be unique, falling back
 * to the shared "id" column when no columns are given. Callers that find a duplicate ask one of
 * the create*Error methods for an error. Each of these returns a nested
 * MapUniquePropertyObjectError whose objectName is this validation's name and which links back to
 * this instance through getValidation. All state stays mutable through the setters and through the
 * list returned by getUniqueProperties.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.collection.CollectionUtil;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.Collections;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.util.Assert;
import org.springframework.validation.ObjectError;

/**
 * 唯一检测约束
 *
 * @see Table
 * @see Column
 */
public class MapUniquePropertyValidation implements MapValidation {
    
    
    /**
     * A single static column (attribute "id", column "id_") shared by all instances. It replaces a
     * null primary key in the factory, serves as the key in the shorter constructor, and is the
     * sole unique property when none are passed.
     */
    private static Column defaultPkProperty = new DefaultColumn("id", "id_", "主键");
    
    /**
     * Used as the objectName of every error this class creates.
     */
    private String         name;
    
    /**
     * 检测结果返回分组名称
     */
    private String         fullName;
    
    /**
     * 主键属性
     */
    private Column         pkProperty;
    
    /**
     * 唯一属性集合，支持多字段
     */
    private List<Column>   uniqueProperties = new ArrayList<>();
    
    /**
     * 数据库表对象
     */
    private Table          table;
    
    /**
     * 创建对象
     *
     * @param table
     *            不能为null
     * @param name
     *            校验名称
     * @param fullName
     *            校验定义名称，用于区别本次校验
     * @param uniqueProperties
     * @see #createMapUniquePropertyValidation(Table, Column, String, String, Column...)
     * @return
     */
    public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, String name, String fullName, Column... uniqueProperties) {
        return new MapUniquePropertyValidation(table, name, fullName, uniqueProperties);
    }
    
    /**
     * 创建对象
     *
     * @param table
     *            不能为null
     * @param pkProperty
     *            表主键属性，可以为null
     * @param name
     *            校验名称
     * @param fullName
     *            校验定义名称，用于区别本次校验
     * @param uniqueProperties
     * @see MapUniquePropertyValidation#MapUniquePropertyValidation(Table, Column, String, String, Column...)
     * @return
     */
    public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, Column... uniqueProperties) {
        // A null pkProperty is replaced here, so this factory never trips the constructor's
        // pkProperty assertion, unlike calling the five-argument constructor directly with null.
        return new MapUniquePropertyValidation(table, pkProperty == null ? defaultPkProperty : pkProperty, name, fullName, uniqueProperties);
    }
    
    /**
     * Leaves table, pkProperty, name and fullName null and the unique list empty, and runs none of
     * the constructor assertions. The setters must therefore be called before any create*Error
     * method, since they read getName() and, for conflict messages, getTable().
     */
    public MapUniquePropertyValidation() {
        super();
    }
    
    /**
     * @param table
     *            数据库表对象
     * @param name
     *            校验名称
     * @param fullName
     *            校验定义名称，用于区别本次校验
     * @param uniqueProperties
     *            为空时，默认为id唯一键
     */
    public MapUniquePropertyValidation(Table table, String name, String fullName, Column... uniqueProperties) {
        // Delegates with the shared default primary-key column, so pkProperty is never null on
        // this path.
        this(table, defaultPkProperty, name, fullName, uniqueProperties);
    }
    
    /**
     * 构造函数
     *
     * @param table
     *            数据库表对象
     * @param pkProperty
     *            表主键属性，不能为null
     * @param name
     *            校验名称
     * @param fullName
     *            校验定义名称，用于区别本次校验
     * @param uniqueProperties
     *            为空时，默认为id唯一键
     */
    public MapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, Column... uniqueProperties) {
        super();
        // A failed Assert throws IllegalArgumentException with the given message; hasText also
        // rejects empty and whitespace-only names.
        Assert.notNull(table, "parameter 'table' is required");
        Assert.notNull(pkProperty, "parameter 'pkProperty' is required");
        Assert.hasText(name, "parameter 'name' is required");
        Assert.hasText(fullName, "parameter 'fullName' is required");
        setTable(table);
        setPkProperty(pkProperty);
        setName(name);
        setFullName(fullName);
        // A null or empty array falls back to defaultPkProperty rather than to the pkProperty
        // argument, so a table keyed on another column still checks "id" here unless unique
        // columns are passed.
        if (ArrayUtils.isEmpty(uniqueProperties)) {
            // 默认添加id主键属性
            this.addUniqueProperty(defaultPkProperty);
        } else {
            // The varargs are appended as given, so duplicate columns in the array are kept;
            // addUniqueProperty's de-duplication is not applied.
            this.uniqueProperties.addAll(Arrays.asList(uniqueProperties));
        }
    }
    
    /**
     * 创建校验存在错误
     *
     * @param dataMap
     * @param checkUniqueProperties
     * @return
     */
    public ObjectError createUniquePropertyConcurrentError(Map dataMap, List<Column> checkUniqueProperties) {
        Assert.notNull(dataMap, "parameter 'dataMap' is required");
        // A null or empty column list is rejected with BaseException instead of producing a
        // message with no values.
        if (Collections.isEmpty(checkUniqueProperties)) {
            throw new BaseException("parameter 'uniquePropertyNames' is required");
        }
        List<String> uniqueValueList = new ArrayList<>();
        for (Column uniqueProperty : checkUniqueProperties) {
            // Skipped columns and columns whose map value is empty contribute nothing. If every
            // column is skipped or empty, the message still builds, with empty brackets.
            if (uniqueProperty.isSkip()) {
                continue;
            }
            // The data map is expected to be keyed by each column's attribute code.
            Object value = dataMap.get(uniqueProperty.getAttrCode());
            // 约束字段为空，不写入错误信息
            if (BeanUtils.isEmpty(value)) {
                continue;
            }
            String msg = "'" + uniqueProperty.getComment() + "'='" + value.toString() + "'";
            uniqueValueList.add(msg);
        }
        String format = "数据表[%s]数据[%s]已存在！";
        // Example: with table comment "用户", a column commented "编码" holding "A01" and one
        // commented "名称" holding "x", the message is 数据表[用户]数据['编码'='A01','名称'='x']已存在！.
        String errorMessage = String.format(format, this.getTable().getComment(), StringUtil.join(uniqueValueList, ","));
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(this.getName(), errorMessage);
        // The nested class's private field is assigned directly from the outer class, and it has
        // no setter, so only this class attaches the owning validation.
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }

    /**
     * 创建唯一属性错误
     *
     * @param dataMap
     * @return
     */
    public ObjectError createUniquePropertyMultipleError(Map dataMap) {
        // Reports every configured unique column, in list order.
        return this.createUniquePropertyConcurrentError(dataMap, this.uniqueProperties);
    }

    /**
     * 创建存在异常
     *
     * @param dataMap
     * @param checkUniqueProperties
     * @return
     */
    public ObjectError createUniquePropertyExistError(Map dataMap, List<Column> checkUniqueProperties) {
        // Builds the same message as the concurrent variant, restricted to the columns the caller
        // passes.
        return this.createUniquePropertyConcurrentError(dataMap, checkUniqueProperties);
    }
    
    /**
     * 创建 repository 为 NULL 的错误
     *
     * @return
     */
    public ObjectError createJdbcTemplateNullError() {
        // Uses a fixed English message naming the missing dependency, with no table or row data.
        // The three methods below follow the same pattern with different names.
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(this.getName(), "Function 'repository' is null.");
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }
    
    
    /**
     * 创建 FromDBExecution 为 NULL 的错误
     *
     * @return
     */
    public ObjectError createFromDBExecutionNullError() {
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(this.getName(), "Function 'FromDBExecution' is null.");
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }
    
    /**
     * 创建 ExistInDBExecutionForInsert 为 NULL 的错误
     *
     * @return
     */
    public ObjectError createExistInDBExecutionForInsertNullError() {
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(this.getName(), "Function 'ExistInDBExecutionForInsert' is null.");
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }
    
    /**
     * 创建 ExistInDBExecutionForUpdate 为 NULL 的错误
     *
     * @return
     */
    public ObjectError createExistInDBExecutionForUpdateNullError() {
        MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(this.getName(), "Function 'ExistInDBExecutionForUpdate' is null.");
        uniquePropertyObjectError.validation = this;
        return uniquePropertyObjectError;
    }
    
    
    
    /**
     * Returns the live list, so changes made by callers alter which columns later messages use.
     */
    public List<Column> getUniqueProperties() {
        return uniqueProperties;
    }
    
    public void setUniqueProperties(List<Column> uniqueProperties) {
        // Appends rather than replaces, and ignores a null or empty argument. The default "id"
        // entry added by the constructor therefore stays unless it is removed through the list
        // returned by getUniqueProperties.
        if (CollectionUtil.isNotEmpty(uniqueProperties)) {
            this.uniqueProperties.addAll(uniqueProperties);
        }
    }
    
    public void addUniqueProperty(Column uniqueProperty) {
        if (BeanUtils.isNotEmpty(uniqueProperty)) {
            // Removing before adding moves an already present equal column to the end instead of
            // duplicating it; empty values are ignored.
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
    
    public Table getTable() {
        return table;
    }
    
    public void setTable(Table table) {
        this.table = table;
    }
    
    /**
     * 唯一检测错误，持有产生该错误的校验器
     *
     * @see com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidation
     * @see com.lc.ibps.base.framework.validation.map.IMapValidationObjectError
     * @see org.springframework.validation.ObjectError
     */
    public static class MapUniquePropertyObjectError extends ObjectError implements IMapValidationObjectError<MapUniquePropertyValidation> {

        /**
         * 序列化ID
         */
        private static final long serialVersionUID = 4423255856494644964L;
        
        /**
         * Stays null until the outer class assigns it, so errors built elsewhere through the
         * public constructor return null from getValidation.
         */
        private MapUniquePropertyValidation validation;
        
        public MapUniquePropertyObjectError(String objectName, String errorMessage) {
            super(objectName, errorMessage);
        }

        @Override
        public MapUniquePropertyValidation getValidation() {
            return validation;
        }
    }
    
    
}
