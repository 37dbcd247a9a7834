/*
 * Enforces uniqueness of one or more columns for a batch of map-shaped records, using per-thread
 * state that callers set before validate and release through processAfterInvoke. validate first
 * drops records whose primary-key row already holds the same unique values. It then groups the
 * remaining records by a joined unique-value key and flags duplicates inside the batch. Next it
 * reserves each key in a map shared through the collection manager, so that concurrent requests
 * for the same key collide. Records that pass are finally checked against the database, either one
 * at a time or by batched IN queries.
 */
package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.colmap.MapRowMapper;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.ObjectError;

public class MapUniquePropertyValidator implements IMapValidator<MapUniquePropertyValidation> {
 /**
  * Prefix of the shared map's key; genValueMapKey appends the entity name and validation name, so
  * each entity and validation pair gets its own map.
  */
 private static final String UNIQUE_VALUE_MAP_KEY = "$" + MapUniquePropertyValidator.class.getSimpleName() + "$VALUEMAP";

 @Autowired
 private IConcurrentCollectionManager collectionManager;

 /**
  * Shared map of reserved unique keys to reservation time, fetched per validate call by
  * createUniqueValueMap.
  */
 private ThreadLocal<Map<String, Long>> uniqueValueMap = new ThreadLocal<>();
 /**
  * Keys this thread reserved successfully; clearContext removes them from the shared map.
  */
 private ThreadLocal<Set<String>> contextUniqueValueSet = new ThreadLocal<>();
 private ThreadLocal<MapUniquePropertyValidation> validation = new ThreadLocal<>();
 /**
  * When true, each unique column is checked on its own and keys are prefixed with the column's
  * attr code; null counts as false.
  */
 private ThreadLocal<Boolean> singleUniqueValue = new ThreadLocal<>();
 private ThreadLocal<Boolean> isUpdate = new ThreadLocal<>();
 /**
  * Any non-blank value means skip; only its presence matters.
  */
 private ThreadLocal<String> isSkip = new ThreadLocal<>();
 private ThreadLocal<String> fullEntityName = new ThreadLocal<>();
 private ThreadLocal<JdbcTemplate> jdbcTemplate = new ThreadLocal<>();

 /**
  * Optional caller checks that replace the SQL existence query in validateForCount; true means the
  * record already exists.
  */
 private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForInsert = new ThreadLocal<>();
 private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForUpdate = new ThreadLocal<>();

 public MapUniquePropertyValidator() {
 }

 public MapUniquePropertyValidator(IConcurrentCollectionManager collectionManager) {
  this.collectionManager = collectionManager;
 }

 public String getFullEntityName() {
  return fullEntityName.get();
 }

 /**
  * validate returns null while this flag is set for the current thread.
  */
 public boolean isSkipValidation() {
  return StringUtil.isNotBlank(isSkip.get());
 }

 public void setSkipValidation() {
  isSkip.set("0");
 }

 public void removeSkipValidation() {
  isSkip.remove();
 }

 public Boolean getSingleUniqueValue() {
  return singleUniqueValue.get() == null ? false : singleUniqueValue.get();
 }

 public void setSingleUniqueValue(Boolean singleUniqueValue) {
  this.singleUniqueValue.set(singleUniqueValue);
 }

 public JdbcTemplate getJdbcTemplate() {
  return jdbcTemplate.get();
 }

 public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
  this.jdbcTemplate.set(jdbcTemplate);
 }

 @Override
 public MapUniquePropertyValidation getValidation() {
  return validation.get();
 }

 @Override
 public void setValidation(MapUniquePropertyValidation validation) {
  this.validation.set(validation);
 }

 public boolean isUpdate() {
  return isUpdate.get() != null && isUpdate.get().booleanValue();
 }

 public void setUpdate(Boolean value) {
  isUpdate.set(value);
 }

 public Function<Object, Boolean> getExistInDBExecutionForInsert() {
  return existInDBExecutionForInsert.get();
 }

 /**
  * 用于自定义数据重复性校验。<br>
  * 如您实现了一种更轻量级的数据重复性校验方式，可以通过本方法使用数据重复性校验算法，如下：<br>
  * existInDBExecutionForInsert.setter()<br>
  * 方法参数：map - 需要做重复性判断的数据实体，true - 存在，false - 不存在；<br>
  *
  * @param existInDBExecutionForInsert
  */
 public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecutionForInsert) {
  this.existInDBExecutionForInsert.set(existInDBExecutionForInsert);
 }

 public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
  return existInDBExecutionForUpdate.get();
 }

 /**
  * 用于自定义数据重复性校验。<br>
  * 如您实现了一种更轻量级的数据重复性校验方式，可以通过本方法使用数据重复性校验算法，如下：<br>
  * existInDBExecutionForUpdate.setter()<br>
  * 方法参数：map - 需要做重复性判断的数据实体，true - 存在，false - 不存在；<br>
  *
  * @param existInDBExecutionForUpdate
  */
 public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
  this.existInDBExecutionForUpdate.set(existInDBExecutionForUpdate);
 }

 /**
  * Releases this thread's reservations and state; with no validation set, nothing was reserved
  * through it and nothing is cleared.
  */
 public void processAfterInvoke() {
  MapUniquePropertyValidation validation = getValidation();
  if (null == validation) {
   return;
  }

  // 事务存在时在事务完成后清理上下文，否则直接清理
  if (TransactionHelper.inTransactionScope()) {
   // Deferring keeps the reserved keys in the shared map until the transaction ends, so another
   // thread cannot claim the same value before commit or rollback.
   TransactionHelper.doAfterCompletion(status -> clearContext());
  } else {
   clearContext();
  }
 }

 /**
  * Returns null when skipped or unconfigured, or when no unique columns or non-null records exist;
  * otherwise returns errors, which may be empty. Requires the validation and JdbcTemplate to be
  * set beforehand.
  */
 @SuppressWarnings("unchecked")
 public MapValidationErrors validate(List<Map> dataMaps) {
  if (isSkipValidation()) {
   return null;
  }
  MapUniquePropertyValidation validation = getValidation();
  if (null == validation) {
   return null;
  }
  // 获取字段
  List<Column> uniqueProperties = validation.getUniqueProperties();
  if (CollectionUtils.isEmpty(uniqueProperties)) {
   return null;
  }
  if (BeanUtils.isEmpty(dataMaps)) {
   return null;
  }
  dataMaps = dataMaps.stream().filter(data -> data != null).collect(Collectors.toList());

  if (BeanUtils.isEmpty(dataMaps)) {
   return null;
  }
  // Both must run before any check, because genValueMapKey reads the entity name to pick the
  // shared map.
  createFullEntityName();
  createUniqueValueMap();

  MapValidationErrors errors = new MapValidationErrors();
  Map[] resolvedDataObjects = new Map[dataMaps.size()];
  dataMaps.toArray(resolvedDataObjects);

  // A null or empty result means either a missing JdbcTemplate, which is already recorded in
  // errors, or that every record kept its stored values.
  resolvedDataObjects = getResolvedDataObjects(uniqueProperties, resolvedDataObjects, errors);
  if (resolvedDataObjects == null || resolvedDataObjects.length == 0) {
   return errors;
  }

  // In single mode a record conflicts if any one column matches; otherwise only the full
  // combination of columns must be unique.
  if (true == getSingleUniqueValue()) {
   List<Column> uniqueProperties0 = null;
   for (Column uniqueProperty : uniqueProperties) {
    uniqueProperties0 = new ArrayList<>();
    uniqueProperties0.add(uniqueProperty);
    validationUniques(uniqueProperties0, errors, resolvedDataObjects);
   }
  } else {
   validationUniques(uniqueProperties, errors, resolvedDataObjects);
  }
  return errors;
 }

 /**
  * Runs the three stages in order: in-batch duplicates, concurrent reservation, then database
  * existence. Before each later stage, records that errors no longer treats as valid are filtered
  * out, so a record gets at most one kind of error per call.
  */
 @SuppressWarnings("unchecked")
 private MapValidationErrors validationUniques(List<Column> uniqueProperties, MapValidationErrors errors, Map[] resolvedDataObjects) {
  MapUniqueValueGroup uniqueValueGroup = buildUniqueValueGroup(uniqueProperties, resolvedDataObjects, errors);
  if (CollectionUtils.isEmpty(uniqueValueGroup)) {
   return errors;
  }

  List<Object> maps = Arrays.asList(resolvedDataObjects);
  resolvedDataObjects = errors.filterValidObjects(maps).toArray(new Map[0]);
  if (resolvedDataObjects.length > 0) {
   this.validateConcurrent(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);
   maps = Arrays.asList(resolvedDataObjects);
   resolvedDataObjects = errors.filterValidObjects(maps).toArray(new Map[0]);
  }

  if (resolvedDataObjects.length > 0) {
   this.validateExist(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);
  }
  return errors;
 }

 /**
  * Keeps a record when no row exists under its primary key, or when any unique column differs from
  * the stored row. For example, a stored code "A1" resubmitted as "A1" is dropped, while "A2" is
  * kept.
  */
 @SuppressWarnings("unchecked")
 private Map[] getResolvedDataObjects(List<Column> uniqueProperties, Map[] dataObjects, MapValidationErrors errors) {
  MapUniquePropertyValidation validation = getValidation();
  if (getJdbcTemplate() == null) {
   ObjectError error = validation.createJdbcTemplateNullError();
   errors.addError(error);
   return null;
  }

  return Stream
   // 1.判断是否需要进行校验
   .of(dataObjects).filter(o -> {
    // 没有主键，则该次对象可以忽略继续校验处理（默认产生新的主键）
    Object id = o.get(validation.getPkProperty().getAttrCode());
    // A missing or blank id is swapped for a freshly generated one, so the lookup finds no row and
    // the record is validated as new.
    id = id == null ? UniqueIdUtil.getId() : StringUtil.isBlank(id.toString()) ? UniqueIdUtil.getId() : id;

    String tableName = validation.getTable().getName();

    String pkName = validation.getPkProperty().getName();
    StringBuilder selectFieldSql = new StringBuilder(validation.getPkProperty().getName()).append(",");

    for (Column uniqueProperty : uniqueProperties) {
     selectFieldSql.append(uniqueProperty.getName()).append(",");
    }

    // Trims the trailing comma, giving for example "pk,code" for a single unique column.
    selectFieldSql.setLength(selectFieldSql.length() - 1);

    String sql = "select " + selectFieldSql.toString() + " from " + tableName + " where " + pkName + "=?";

    List<Map> oldObjs = getJdbcTemplate().query(sql, new Object[] { id }, new MapRowMapper());
    // 数据不存在，则进行数据校验
    if (BeanUtils.isEmpty(oldObjs)) {
     return true;
    }
    // 不同的值，则进行数据校验
    boolean uniqueValueChanged = uniqueProperties.stream().anyMatch(u -> {
     Object oldValue = oldObjs.get(0).get(u.getName());
     Object newValue = o.get(u.getAttrCode());
     return !Objects.equals(oldValue, newValue);
    });
    return uniqueValueChanged;
   }).toArray(s -> new Map[s]);
 }

 /**
  * Values are processed in sorted order, and reservations stop at the first collision. On a
  * collision, every key this call reserved is removed again; otherwise the keys are added to the
  * thread's context set so clearContext can release them later.
  */
 private void validateConcurrent(List<Column> uniqueProperties, Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
  String[] uniqueValues = uniqueValueGroup.getUniqueValues();
  int len = uniqueValues.length;
  // The flag only selects a concurrent key set and synchronized error adds; the stream below is
  // sequential.
  boolean parallel = len > 10; // 超过10个值时并行处理
  // Load factor 1 with capacity len fits all values without resizing.
  Set<String> tempSet = parallel ? ConcurrentHashMap.<String> newKeySet(len) : new HashSet<String>(len, 1);
  AtomicBoolean hasError = new AtomicBoolean(false);
  try {
   Stream.of(uniqueValues).forEach(uniqueValue -> validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel));
  } finally {
   if (hasError.get()) {
    if (!tempSet.isEmpty()) {
     // Only keys in tempSet are removed; the colliding key belongs to another reservation and
     // stays in the map.
     Iterator<Map.Entry<String, Long>> ite = uniqueValueMap.get().entrySet().iterator();
     while (ite.hasNext()) {
      Map.Entry<String, Long> entry = ite.next();
      if (tempSet.contains(entry.getKey())) {
       ite.remove();
      }
     }
     tempSet.clear();
    }
   } else if (!CollectionUtils.isEmpty(tempSet)) {
    if (BeanUtils.isNotEmpty(contextUniqueValueSet.get())) {
     contextUniqueValueSet.get().addAll(tempSet);
    } else {
     contextUniqueValueSet.set(tempSet);
    }
   }
  }
 }

 private void validateConcurrent0(List<Column> uniqueProperties, String uniqueValue, Set<String> tempSet, AtomicBoolean hasError, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors, boolean parallel) {
  if (StringUtils.isEmpty(uniqueValue)) {
   return;
  }
  // Once one value collides, the rest of this request is not reserved.
  if (hasError.get()) {
   return; // 如果已经产生错误，则不再继续后续处理（一次校验是一个请求，一个请求中只要有一个重复就不再继续后续处理了）
  }
  Long currentTimeMillis = System.currentTimeMillis();
  // put returns the previous time stamp, so a non-null result means another reservation already
  // holds this value.
  Long succ = uniqueValueMap.get().put(uniqueValue, currentTimeMillis);
  LoggerFactory.getLogger(this.getClass()).debug("currentTimeMillis is '{}', value of map is '{}'.", currentTimeMillis, succ);
  // 仅放入一次，如果存在直接表示重复，在生成错误信息即可
  if (succ == null) {
   tempSet.add(uniqueValue);
  } else {
   hasError.set(true);
   MapUniquePropertyValidation validation = getValidation();
   List<Map> objects = uniqueValueGroup.get(uniqueValue);
   // Every record sharing the colliding key gets its own concurrent error.
   List<ObjectError> objectErrors = objects.stream().map(dataObject -> validation.createUniquePropertyConcurrentError(dataObject, uniqueProperties)).collect(Collectors.toList());
   if (parallel) {
    synchronized (errors) {
     errors.addErrors(objectErrors);
    }
   } else {
    errors.addErrors(objectErrors);
   }
  }
 }

 /**
  * Up to 10 records are checked one query at a time. Larger sets use per-record checks when
  * several columns, update mode or a custom insert check are involved; otherwise they use IN
  * queries in pages of 1000 records.
  */
 @SuppressWarnings("unchecked")
 private void validateExist(List<Column> uniqueProperties, Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
  MapUniquePropertyValidation validation = getValidation();
  if (getJdbcTemplate() == null) {
   ObjectError error = validation.createJdbcTemplateNullError();
   errors.addError(error);
   return;
  }

  if (dataObjects.length <= 10) {
   for (Map dataObject : dataObjects) {
    validateForCount(uniqueProperties, errors, dataObject, false);
   }
  } else {
   // Batch queries only compare a single column and cannot check the primary key for updates or
   // call a custom insert function.
   if (uniqueProperties.size() > 1 || isUpdate() || getExistInDBExecutionForInsert() != null) {
    Stream.of(dataObjects).forEach(dataObject -> validateForCount(uniqueProperties, errors, dataObject, true));
   } else {
    int batchSize = 1000; // 批量大小
    if (dataObjects.length <= batchSize) {
     validateForBatch(uniqueProperties.get(0), dataObjects, uniqueValueGroup, errors);
    } else {
     List<Map[]> pages = PageUtils.getAllPageDatas(batchSize, dataObjects);
     for (Map[] pageDataObjects : pages) {
      validateForBatch(uniqueProperties.get(0), pageDataObjects, uniqueValueGroup, errors);
     }
    }
   }
  }
 }

 /**
  * Issues one IN query for this page's values and rebuilds keys from the returned rows in the same
  * format as getDataObjectUniqueValue. For example, column attr code "code" with value "A1" gives
  * "codeA1" in single mode and "A1" otherwise.
  */
 @SuppressWarnings("unchecked")
 private void validateForBatch(Column uniqueProperty, Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
  MapUniquePropertyValidation validation = getValidation();
  if (null == getJdbcTemplate()) {
   ObjectError error = validation.createJdbcTemplateNullError();
   errors.addError(error);
   return;
  }

  List<Object> params = new ArrayList<>();
  String sql = buildSqlForBatch(uniqueProperty, dataObjects, params);
  if (params.isEmpty()) {
   return;
  }
  List<Map> rows = getJdbcTemplate().query(sql, params.toArray(), new MapRowMapper());
  // Holds every value the query returned, so any matching group gets an exist error.
  Set<String> uniqueValuesFromDB = new HashSet<>(16);
  for (Map row : rows) {
   Object value = row.get(uniqueProperty.getName());
   if (BeanUtils.isEmpty(value))
    continue;// 空属性值跳过
   uniqueValuesFromDB.add((getSingleUniqueValue() ? uniqueProperty.getAttrCode() : "") + value);
  }
  if (CollectionUtils.isEmpty(uniqueValuesFromDB)) {
   return;
  }
  // Iterates every group, not only this page's records; only values that the query returned can
  // match.
  for (String uniqueValue : uniqueValueGroup.getUniqueValues()) {
   if (uniqueValuesFromDB.contains(uniqueValue)) {
    List<Map> objects = uniqueValueGroup.get(uniqueValue);
    for (Map dataObject : objects) {
     errors.addError(validation.createUniquePropertyExistError(dataObject, Collections.singletonList(uniqueProperty)));
    }
   }
  }
 }

 /**
  * Produces for example "select * from T where col in (?,?,?)" for three non-empty values. With
  * none, no WHERE clause is added and params stays empty, which the caller uses to skip the query.
  */
 private String buildSqlForBatch(Column uniqueProperty, Map[] dataObjects, List<Object> params) {
  StringBuilder sql = new StringBuilder("select * from ");
  sql.append(getValidation().getTable().getName());
  List<Object> uniqueValues = new ArrayList<>(dataObjects.length);
  for (Map dataObject : dataObjects) {
   Object value = dataObject.get(uniqueProperty.getAttrCode());
   if (BeanUtils.isEmpty(value))
    continue;// 空属性值跳过
   uniqueValues.add(value);
  }
  if (CollectionUtils.isEmpty(uniqueValues)) {
   return sql.toString();
  }
  sql.append(" where ").append(uniqueProperty.getName()).append(" in (");
  for (int i = 0; i < uniqueValues.size(); i++) {
   sql.append("?,");
  }
  sql.setLength(sql.length() - 1);
  sql.append(")");
  params.addAll(uniqueValues);
  return sql.toString();
 }

 /**
  * Reports an existing duplicate by adding to errors; the return value is false on every path and
  * callers ignore it. The SQL query runs only when no custom check exists for the current mode.
  */
 @SuppressWarnings("unchecked")
 private boolean validateForCount(List<Column> uniqueProperties, MapValidationErrors errors, Map dataObject, boolean parallel) {
  boolean exist = false;
  List<Map> datas = null;
  if (isUpdate() && getExistInDBExecutionForUpdate() == null || !isUpdate() && getExistInDBExecutionForInsert() == null) {
   Object[] params = new Object[uniqueProperties.size()];
   String sql = buildSql(uniqueProperties, dataObject, params);
   // params is sized to the column count, but empty values leave trailing nulls; dropping them
   // aligns the parameters with the placeholders buildSql wrote.
   params = Arrays.stream(params).filter(Objects::nonNull).toArray();
   datas = params.length == 0 ? null : getJdbcTemplate().query(sql, params, new MapRowMapper());
   // With no non-empty values or no matching rows, the record is treated as not existing.
   if (BeanUtils.isEmpty(datas)) {
    return false;
   }
  }

  if (isUpdate()) {
   if (getExistInDBExecutionForUpdate() == null) {
    // A single match may be the record being updated, so it counts as existing only if its primary
    // key differs from the incoming one.
    if (datas.size() == 1) {
     // UPDATE the only one record, may be the
     // record itself. So don't threw the errors!
     Map oldObject = datas.get(0);
     Object newId = dataObject.get(getValidation().getPkProperty().getAttrCode());
     Object oldId = oldObject.get(getValidation().getPkProperty().getName());
     exist = !oldId.equals(newId);
    } else {
     // Two or more matching records, definite
     // record already exists in the DB
     exist = true;
    }
   } else {
    exist = getExistInDBExecutionForUpdate().apply(dataObject);
   }

   if (exist) {
    ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
    if (parallel) {
     synchronized (errors) {
      errors.addError(error);
     }
    } else {
     errors.addError(error);
    }
   }
  } else {
   // On insert, any matching row found above is a conflict.
   if (getExistInDBExecutionForInsert() == null) {
    exist = true;
   } else {
    exist = getExistInDBExecutionForInsert().apply(dataObject);
   }

   if (exist) {
    ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
    if (parallel) {
     synchronized (errors) {
      errors.addError(error);
     }
    } else {
     errors.addError(error);
    }
   }
  }
  return false;
 }

 /**
  * Joins one "column=?" per non-empty value with AND, or with OR in single mode, and fills params
  * in the same order. For example, code "A" and name "B" give "code=? AND name=?".
  */
 private String buildSql(List<Column> uniqueProperties, Map dataObject, Object[] params) {
  StringBuilder sql = new StringBuilder("select * from ");
  sql.append(getValidation().getTable().getName()).append(" where ");

  FieldRelation relation = FieldRelation.AND;
  if (true == getSingleUniqueValue()) {
   relation = FieldRelation.OR;
  }
  int i = 0;
  for (Column uniqueProperty : uniqueProperties) {
   Object value = dataObject.get(uniqueProperty.getAttrCode());
   if (BeanUtils.isEmpty(value))
    continue;// 空属性值跳过
   sql.append(uniqueProperty.getName()).append("=? ").append(relation.value()).append(" ");
   params[i++] = value;
  }

  if (i > 0) {
   // Removes the last connector and its trailing space, leaving the final "=? " in place.
   sql.setLength(sql.length() - (relation.value().length() + 1));
  }

  return sql.toString();
 }

 /**
  * Releases reservations before dropping the thread-local reference to the shared map. The skip
  * and single-mode flags are not cleared here.
  */
 private void clearContext() {
  Set<String> contextUniqueValueSetValue = contextUniqueValueSet.get();
  if (contextUniqueValueSetValue != null) {
   Iterator<String> ite = contextUniqueValueSetValue.iterator();
   while (ite.hasNext()) {
    String key = ite.next();
    uniqueValueMap.get().remove(key);
   }
  }
  uniqueValueMap.remove();
  contextUniqueValueSet.remove();

  validation.remove();

  jdbcTemplate.remove();

  isUpdate.remove();

  fullEntityName.remove();

  existInDBExecutionForInsert.remove();
  existInDBExecutionForUpdate.remove();
 }

 private void createFullEntityName() {
  fullEntityName.set(getValidation().getFullName());
 }

 /**
  * 构建唯一字段数据组
  */
 @SuppressWarnings("unchecked")
 private MapUniqueValueGroup buildUniqueValueGroup(List<Column> uniqueProperties, Map[] dataObjects, MapValidationErrors errors) {
  // Groups records by joined unique value and skips records with no non-empty unique value. Each
  // member of a group larger than one gets a multiple error.
  MapUniqueValueGroup uniqueValueGroup = new MapUniqueValueGroup();
  Stream.of(dataObjects).forEach(o -> {
   String value = getDataObjectUniqueValue(uniqueProperties, o);
   if (StringUtil.isNotBlank(value)) {
    List<Map> list = uniqueValueGroup.get(value);
    if (list == null) {
     list = new ArrayList<Map>();
     uniqueValueGroup.put(value, list);
    }
    list.add(o);
   }
  });

  for (Map.Entry<String, List<Map>> entry : uniqueValueGroup.entrySet()) {
   List<Map> group = entry.getValue();
   if (group.size() > 1) {
    MapUniquePropertyValidation validation = getValidation();
    for (Map dataObject : group) {
     ObjectError createError = validation.createUniquePropertyMultipleError(dataObject);
     errors.addError(createError);
    }
   }
  }
  return uniqueValueGroup;
 }

 /**
  * 此处获取的是数据对象中含有唯一性
  */
 @SuppressWarnings("unchecked")
 private String getDataObjectUniqueValue(List<Column> uniqueProperties, Map dataObject) {
  // Joins non-empty values in column order with commas; in single mode each value is prefixed with
  // its attr code. For example, code "A" and name "B" give "A,B", or "codeA" in single mode.
  // Returns null when every value is empty.
  List<String> valueList = new ArrayList<String>(uniqueProperties.size());
  boolean hasValue = false;
  for (Column uniqueProperty : uniqueProperties) {
   Object value = dataObject.get(uniqueProperty.getAttrCode());
   if (BeanUtils.isEmpty(value)) {
    continue;
   }
   if (getSingleUniqueValue()) {
    valueList.add(uniqueProperty.getAttrCode() + String.valueOf(value));
   } else {
    valueList.add(String.valueOf(value));
   }
   hasValue = true;
  }
  if (!hasValue) {
   return null;
  }
  return String.join(",", valueList.toArray(new String[valueList.size()]));
 }

 /**
  * Other validations that build the same key are expected to receive the same map from the
  * manager, which is what makes concurrent collisions visible.
  */
 private void createUniqueValueMap() {
  uniqueValueMap.set(collectionManager.getMap(genValueMapKey()));
 }

 private String genValueMapKey() {
  return UNIQUE_VALUE_MAP_KEY + ":" + getFullEntityName() + ":" + getValidation().getName();
 }

 /**
  * Maps a joined unique key to the records that share it.
  */
 private static class MapUniqueValueGroup extends HashMap<String, List<Map>> {
  private static final long serialVersionUID = 1L;

  /**
   * Returns non-null keys in ascending order.
   */
  String[] getUniqueValues() {
   return this.keySet().stream().filter(value -> value != null).sorted().toArray(s -> new String[s]);
  }
 }

}
