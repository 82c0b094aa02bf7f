/*
 * Turns rows from a configured business data table into per-org amount groups for a tax org and
 * period. queryGroupBizData first looks up any data-source mapping filter and the orgs related to
 * the tax org, then builds a CustomSource holding the org values, an optional mapping value and a
 * date range reshaped by the access logic. It then assembles a select list from that source and
 * runs the query. handlerGroupResult reads the provision plan to pick a default accounting org and
 * default business dimension, and buildData sums the amount field per org (or per org and mapped
 * business value). Each result map carries fetchamount, accountorg, the three bizdimension keys
 * and, for non-empty data, the grouped raw rows under ruleListDetail.
 */
package kd.taxc.tcvat.business.service.engine.task.util.dimension;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSource;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.OrgFuncEnum;
import kd.taxc.bdtaxr.common.enums.ruletemplate.RuleConfigEnum;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.utils.EntityUtils;
import kd.taxc.bdtaxr.common.utils.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.utils.rule.RuleAccessUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Holds no state apart from the logger, so each public call is self-contained and works only on
 * its arguments and the services it queries.
 */
public class DimensionServiceHelper {
    private static final Log logger  = LogFactory.getLog( DimensionServiceHelper.class );
    /**
     * 获取业务数据表汇总数据
     *
     * @param orgId 纳税组织Id
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param tableId 业务表ID
     * @param selectKey 需要查询的字段
     * @param amountField 需要汇总的字段
     * @param selectKeyEntity 单据体Id
     * @param filterList 过滤条件
     * @param accesslogic 取数逻辑
     * @param categoryId  税（费）种
     * @param draftPurpose 稿件
     * @return List包含Map类型,map每个key是字段
     */
    public List<Map<String, Object>> queryGroupBizData(Long orgId, Date startDate, Date endDate,
                                                       Long tableId, String selectKey, String amountField, String selectKeyEntity,
                                                       List<QFilter> filterList, String accesslogic, Long categoryId, String draftPurpose) {

        // Keys of this map are table ids. It is empty when the mapping lookup fails or returns
        // nothing, so the containsKey test below decides whether the mapping overload is used.
        Map<Long, QFilter> mappingFilterMap = handledataSourceMappingMap(tableId, orgId, categoryId, startDate,endDate);
        // Widens the single tax org into the orgs linked to it by take relations for this period.
        // These org ids become the org filter value on the CustomSource.
        List<Long> raltionOrgIds = getOrgListByRelation(Collections.singletonList(orgId), startDate, endDate, tableId);
        //处理自定义取数设置
        //增加判断是否存在映射关系，设置不同的自定义取数条件
        Boolean hasDataSourceMapping = false;
        CustomSource customSource = null;
        // Both checks must pass for the mapping path: the map must be non-empty and must hold an
        // entry for this exact table id.
        if (bothTrue(ObjectUtils.isNotEmpty(mappingFilterMap), mappingFilterMap.containsKey(tableId))) {
            hasDataSourceMapping = true;
            // The debug check only guards the work of serializing the filter; the message itself
            // is written at info level.
            if (logger.isDebugEnabled()) {
                logger.info("tableid: {} , hasDataSourceMapping:{}", tableId, SerializationUtils.toJsonString(mappingFilterMap.get(tableId)));
            }
            // Passes the mapping filter as JSON; the overload parses it back and copies its value
            // into the access-map state.
            customSource = setCustomSourceValue(tableId,raltionOrgIds, SerializationUtils.toJsonString(mappingFilterMap.get(tableId)),
                    DateUtils.formatHMS(startDate), DateUtils.formatHMS(endDate), accesslogic,selectKey,selectKeyEntity);
        } else {
            customSource = setCustomSourceValue(tableId,raltionOrgIds, DateUtils.formatHMS(startDate), DateUtils.formatHMS(endDate), accesslogic,selectKey,selectKeyEntity);
        }
        // Assumes the data source defines an org state; a source without one would fail here with
        // a NullPointerException.
        String orgFileName = customSource.getOrgstate().getFieldname();
        String mainEntity = customSource.getEntityname();
        String subEntity = customSource.getSubname();
        List<CustomSource.EntityField> accessmapFileds = customSource.getAllAccessmapFiled();
        //分组字段
        String gruopFields = null;
        // Extra group fields are only used when a mapping exists, so without a mapping only the
        // select key and org field are queried.
        if (bothTrue(accessmapFileds.size() > 0, hasDataSourceMapping)) {
            gruopFields = accessmapFileds.stream().map(a -> {
                return a.getFieldsubname() + "." + a.getFieldname();
            }).collect(Collectors.joining(","));
            // Removes the main entity prefix so fields on that entity are named bare, matching
            // how generateKey names them. For example, with main entity "bill", "bill.dept"
            // becomes "dept" and "entry.dept" (or "billentry.dept") stays.
            gruopFields = gruopFields.replaceAll("(^|,)" + Pattern.quote(mainEntity + "."), "$1");
        }
        // The select list is selectKey, then the resolved org field, then any group fields, joined
        // by buildKey. For example "amount" plus "entry.org" gives "amount,entry.org".
        StringBuilder selectString = new StringBuilder(selectKey);
        // The org field is resolved against the main entity, sub-entity and its own sub-entity
        // name; if generateKey returns null, buildKey adds nothing.
        String selectOrgField = generateKey(mainEntity, subEntity, customSource.getOrgstate().getFieldsubname(), orgFileName);
        buildKey(selectString, selectOrgField);
        buildKey(selectString, gruopFields);

        if (logger.isDebugEnabled()) {
            logger.info("tableid: {} groupFields:{}", tableId, gruopFields);
        }
        // The end date passed to the query is pushed to the last day of the end date's month. The
        // date range on the CustomSource uses the end date's last moment, unless the access logic
        // reshaped it.
        DataSet data = TaxcCustomSourceDataServiceHelper
                .queryBizDataRetDoc(orgId, DateUtils.formatHMS(startDate), DateUtils.formatHMS(DateUtils.getLastDateOfMonth(endDate)),
                        tableId, selectString.toString(), filterList, accesslogic);
        // The CustomSource built above is passed on so the result step resolves its org and
        // access-map field names the same way the select list did.
        return handlerGroupResult(draftPurpose, customSource, amountField, data, orgId, categoryId, hasDataSourceMapping
                ,tableId,startDate,endDate);
    }

    /**
     * Returns the query path of the first comma-separated field in selectKey, or null when it
     * cannot be placed. For the two declare entities the whole selectKey is returned unchanged. A
     * field absent from the main entity type is checked on the entity named by selectKeyEntity and
     * returned bare. Otherwise the path depends on selectKeyEntity: the main entity gives the bare
     * field, and an entry sub-entity gives "sub.field". A sub-entry gives a sum over
     * "parent.subentry.field", and a sub-entry under the sub-entity gives "sub.subentry.field".
     * Example: main "bill", sub "entry" (an EntryProp), field "org" gives "entry.org".
     */
    private String generateKey(String mainEntity, String subEntity, String selectKeyEntity,
                               String selectKey) {
        String[] keys = splitSelectKey(selectKey);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainEntity);
        if (mainEntity.equals("tpo_declare_main_tsd") || mainEntity.equals("tpo_declare_main_tsc"))
            return selectKey;
        String selectField = keys[0];
        if (null == mainEntityType.findProperty(selectField)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(selectKeyEntity);
            if (null != entityType && null != entityType.findProperty(selectField))
                return selectField;
            else
                return null;
        }
        if (StringUtils.equalsIgnoreCase(selectKeyEntity, mainEntity)) {
            return selectField;
        } else if (StringUtils.equalsIgnoreCase(selectKeyEntity, subEntity)) {
            if (mainEntityType.findProperty(selectKeyEntity) instanceof EntryProp) {
                return subEntity + "." + selectField;
            }
            if (mainEntityType.findProperty(selectKeyEntity) instanceof SubEntryProp) {
                return "sum(" + mainEntityType.findProperty(selectKeyEntity).getParent().getName()
                        + "." + selectKeyEntity + "." + selectField + ")";
            }
            return selectField;
        } else if (mainEntityType.findProperty(selectKeyEntity) instanceof SubEntryProp) {
            if (StringUtils.equalsIgnoreCase(mainEntityType.findProperty(selectKeyEntity).getParent().getName(), subEntity)) {
                return subEntity + "." + selectKeyEntity + "." + selectField;
            }
        }
        return null;
    }

    /**
     * Appends key with a comma separator only when the builder already has text; a null or blank
     * key is skipped. For example "" then "org" gives "org", and a further null leaves it
     * unchanged.
     */
    private static void buildKey(StringBuilder stringBuilder, String key) {
        if (StringUtils.isNotBlank(key)) {
            if (StringUtils.isNotBlank(stringBuilder)) {
                stringBuilder.append(",").append(key);
            } else {
                stringBuilder.append(key);
            }
        }
    }

    /**
     * Fills a CustomSource for a table with no mapping. The org value is the related org list, and
     * the date range runs from the first moment of the start day to the last moment of the end
     * day. If accessLogic is set, the range is reshaped first. The range goes into the date state
     * if the source has one, otherwise into the year state, so at least one must exist.
     */
    private CustomSource setCustomSourceValue(long tableId, Object orgId, String startDate, String endDate,
                                              String accessLogic, String selectKey, String selectKeyEntity) {
        CustomSource customSource = TaxcCustomSourceDataServiceHelper.queryCustomSource(tableId);
        customSource.setSelectKey(selectKey);
        customSource.setSelectKeyEntity(selectKeyEntity);
        customSource.getOrgstate().setValue(orgId);
        Date tempStartDate = DateUtils.getDayFirst(DateUtils.stringToDate(startDate));
        Date tempEndDate = DateUtils.getDayLast(DateUtils.stringToDate(endDate));
        ImmutablePair<Date, Date> dataPair = ImmutablePair.of(tempStartDate, tempEndDate);
        if (StringUtils.isNotEmpty(accessLogic))
            dataPair = setQueryDateByAccessLogic(tempStartDate, tempEndDate, accessLogic);
        if (null != customSource.getDatastate())
            customSource.getDatastate().setValue(new Date[]{dataPair.getLeft(), dataPair.getRight()});
        else
            customSource.getYearstate().setValue(new Date[]{dataPair.getLeft(), dataPair.getRight()});
        handleCustomDateOrYearState(customSource);
        return customSource;
    }


    /**
     * Same as the overload above, with one extra step: the "value" entry of the JSON mapping
     * filter is stored as the access-map state value. handlerGroupResult later casts that value to
     * a List, so the JSON value must be an array.
     */
    private CustomSource setCustomSourceValue(long tableId, Object orgId, String orgMappingQfilter, String startDate, String endDate,
                                              String accessLogic, String selectKey, String selectKeyEntity) {
        CustomSource customSource = TaxcCustomSourceDataServiceHelper.queryCustomSource(tableId);
        customSource.setSelectKey(selectKey);
        customSource.setSelectKeyEntity(selectKeyEntity);
        customSource.getOrgstate().setValue(orgId);

        // The source must define an access-map state here, otherwise this call throws a
        // NullPointerException.
        customSource.getAccessmapstate().setValue(JSONObject.parseObject(orgMappingQfilter).get("value"));

        Date tempStartDate = DateUtils.getDayFirst(DateUtils.stringToDate(startDate));
        Date tempEndDate = DateUtils.getDayLast(DateUtils.stringToDate(endDate));
        ImmutablePair<Date, Date> dataPair = ImmutablePair.of(tempStartDate, tempEndDate);
        if (StringUtils.isNotEmpty(accessLogic))
            dataPair = setQueryDateByAccessLogic(tempStartDate, tempEndDate, accessLogic);
        if (null != customSource.getDatastate())
            customSource.getDatastate().setValue(new Date[]{dataPair.getLeft(), dataPair.getRight()});
        else
            customSource.getYearstate().setValue(new Date[]{dataPair.getLeft(), dataPair.getRight()});
        handleCustomDateOrYearState(customSource);
        return customSource;
    }

    /**
     * Qualifies the date and year state field names with their sub-entity when that sub-entity
     * differs from the main entity and is a property of it. For example field "bizdate" on entry
     * "entry" becomes "entry.bizdate". It rewrites the name in place, so running it twice on the
     * same source would prefix twice.
     */
    private void handleCustomDateOrYearState(CustomSource customSource) {
        String mainEntity = customSource.getEntityname();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainEntity);
        CustomSource.EntityField dataState = customSource.getDatastate();
        if (null != dataState) {
            String fieldEntity = dataState.getFieldsubname();
            if (bothTrue(!StringUtils.equalsIgnoreCase(mainEntity, fieldEntity), null != mainEntityType.findProperty(fieldEntity)))
                dataState.setFieldname(fieldEntity + "." + dataState.getFieldname());
        }
        CustomSource.EntityField yearState = customSource.getYearstate();
        if (null != yearState) {
            String fieldEntity = yearState.getFieldsubname();
            if (bothTrue(!StringUtils.equalsIgnoreCase(mainEntity, fieldEntity), null != mainEntityType.findProperty(fieldEntity)))
                yearState.setFieldname(fieldEntity + "." + yearState.getFieldname());
        }
    }

    /*组装响应结果*/
    public List<Map<String, Object>> handlerGroupResult(String draftPurpose, CustomSource customSource, String amountField,
                                                        DataSet dataSet, Long orgId, Long categoryId, Boolean isHasMapping
                                                        ,Long tableId,Date startDate,Date endDate) {
        //预提计划
        DynamicObject provisionPlan = DeclareServiceHelper.queryOneProvisionPlan(Collections.singletonList(orgId), startDate, endDate,
                1L, 1L, draftPurpose);
        // An empty provision dimension means no default accounting org and no default business
        // dimension are set.
        String provisiondimension = provisionPlan == null ? null : provisionPlan.getString("ruleentity.rule.provisiondimension");
        Long defalulOrgId = null;
        DynamicObject businessdimensionObj = null;
        Long businessdimensionId = null;
        //默认记账组织
        if (StringUtils.isNotEmpty(provisiondimension)) {
            // defalulOrgId is still null here, so the call returns either the looked-up default
            // accounting org or null.
            defalulOrgId = buildDefaultOrg(orgId, tableId, provisiondimension, defalulOrgId);
            if (provisiondimension.contains("businessdimension") && provisionPlan != null) {
                //默认业务维度
                businessdimensionId = provisionPlan.getLong("ruleentity.rule.businessdimension.fbasedataid.id");
                businessdimensionObj = getDefaultBusinessDimensionObj(orgId, categoryId, startDate, endDate, businessdimensionObj, businessdimensionId);

            }
        }
        CustomSource.EntityField customSourceOrgstate = customSource.getOrgstate();
        String orgFileName;
        orgFileName = customSourceOrgstate.getFieldname();
        CustomSource.EntityField accessmapstate = customSource.getAccessmapstate();
        // Uses the same resolution as the select list so the column names match those in the
        // queried DataSet.
        String selectOrgField = generateKey(customSource.getEntityname(), customSource.getSubname(),
                customSourceOrgstate.getFieldsubname(), orgFileName);
        String selectAccessField = null;
        //businessid
        if (accessmapstate != null) {
            String accessField = accessmapstate.getFieldname();
            selectAccessField = generateKey(customSource.getEntityname(), customSource.getSubname(),
                    accessmapstate.getFieldsubname(), accessField);
        }
        String entityName = null;
        TaxResult<List<DynamicObject>> result = null;
        Map<Object, DynamicObject> mappingObjects = null;
        if (businessdimensionId != null) {
            // The mapped entity name comes from the first plan's map object id. It stays null if
            // the lookup fails or returns no plans.
            result = TaxcOrgMappingDataServiceHelper.getOrgMappingPlanByIds(Collections.singletonList(businessdimensionId));
            if (result != null && CollectionUtils.isNotEmpty(result.getData())) {
                entityName = result.getData().get(0).getDynamicObject("mapobject").getString("id");
            }
            // The first argument is fixed to TRUE, so the test reduces to the access-map value
            // being present.
            if (bothTrue(Boolean.TRUE, accessmapstate != null && accessmapstate.getValue() != null)) {
                mappingObjects = getMappingObject((List<Object>) accessmapstate.getValue(), entityName);
            }
        }
        // With no data, one default row is returned: zero amount, the default accounting org (or
        // null) and, if found, the default business dimension. No ruleListDetail is set.
        if (dataSet == null || dataSet.isEmpty()) {
            Map<String, Object> dataMap = buildDefaultMap();
            if (defalulOrgId == null) {
                dataMap.put("accountorg", null);
            } else {
                dataMap.put("accountorg", defalulOrgId);
            }
            if (businessdimensionObj != null) {
                buildDefaultBusinessDimension(businessdimensionObj, dataMap);
            }
            return Collections.singletonList(dataMap);
        }
        return buildData(amountField, dataSet, isHasMapping, provisiondimension, defalulOrgId, businessdimensionObj,
                provisionPlan, selectOrgField, selectAccessField, entityName, mappingObjects);
    }

    /**
     * Returns the first mapping entry flagged as the default, or the passed-in object (null from
     * the caller) when none is flagged or the lookup yields nothing.
     */
    private DynamicObject getDefaultBusinessDimensionObj(Long orgId, Long categoryId, Date startDate, Date endDate, DynamicObject businessdimensionObj, Long businessdimensionId) {
        //默认业务维度名称获取
        DynamicObjectCollection objs = getOrgMappingByOrgIdAndCategoryIdAndGroup(orgId, categoryId, businessdimensionId, startDate, endDate);
        if (bothTrue(Boolean.TRUE, objs != null && objs.size() > 0)) {
            Optional<DynamicObject> first = objs.stream().filter(o -> o.getBoolean("entryentity.isdefault")).findFirst();
            if (first.isPresent()) {
                businessdimensionObj = first.get();
            }
        }
        return businessdimensionObj;
    }

    /**
     * Every result map starts with these five keys so consumers always find them, even when the
     * values stay null or zero.
     */
    private Map<String, Object> buildDefaultMap() {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("fetchamount", BigDecimal.ZERO);
        dataMap.put("bizdimensiontype", null);
        dataMap.put("bizdimensionname", null);
        dataMap.put("bizdimensionid", null);
        dataMap.put("accountorg", null);
        return dataMap;
    }

    /**
     * Looks up the default accounting org unless the table's org field is already an accounting
     * org and the dimension does not name "accountorg". A table without an org field gives a null
     * org function, which also triggers the lookup. Otherwise the passed-in value is returned.
     */
    private Long buildDefaultOrg(Long orgId, Long tableId, String provisiondimension, Long defalulOrgId) {
        String orgFunc = getOrgFunc(tableId);
        if (!OrgFuncEnum.ACCOUNT.getNumber().equals(orgFunc) || provisiondimension.contains("accountorg")) {
            //默认记账组织
            defalulOrgId = getDefaultAccountingOrgIdByTaxcOrgId(orgId);
        }
        return defalulOrgId;
    }

    /*组装方法*/
    private List<Map<String, Object>> buildData(String amountField, DataSet dataSet, Boolean isHasMapping
            , String provisiondimension, Long defalulOrgId, DynamicObject businessdimensionObj
            , DynamicObject businessdimension, String selectOrgField, String selectAccessField
            , String entityName, Map<Object, DynamicObject> mappingObjects) {
        // Groups the rows by the org field, or by org and access field when a mapping exists and
        // the access field resolved. Each group becomes one result map with the summed amount. The
        // copies let the same source feed both the group-by and the conversion to plain objects
        // that supplies the raw rows per group. When a business dimension is configured and a
        // mapping exists, groups whose access value has no loaded mapping object are dropped. Both
        // DataSets are closed at the end.
        GroupbyDataSet groupbyDataSet;
        Map<String, List<DynamicObject>> groupByFieldsWithDetailMap;
        if (bothTrue(isHasMapping, StringUtils.isNotBlank(selectAccessField))) {
            groupbyDataSet = dataSet.copy().groupBy(new String[]{selectOrgField, selectAccessField});
            DynamicObjectCollection ruleDetailCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
            groupByFieldsWithDetailMap = ruleDetailCollection.stream().
                    collect(Collectors.groupingBy(d -> d.getString(selectOrgField) + d.getString(selectAccessField)));
        } else {
            groupbyDataSet = dataSet.copy().groupBy(new String[]{selectOrgField});
            DynamicObjectCollection ruleDetailCollection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
            groupByFieldsWithDetailMap = ruleDetailCollection.stream().
                    collect(Collectors.groupingBy(d -> d.getString(selectOrgField)));
        }
        groupbyDataSet.sum(amountField);
        DataSet newDataSet = groupbyDataSet.finish();
        List<Map<String, Object>> data = new ArrayList<>();
        // Iterates a copy, so newDataSet is still open to be closed after the loop.
        for (Row subRow : newDataSet.copy()) {
            Map<String, Object> dataMap = buildDefaultMap();
            dataMap.put("fetchamount", subRow.get(amountField));
            // A null org on a group falls back to the default accounting org, which may itself be
            // null.
            if (subRow.get(selectOrgField) != null) {
                dataMap.put("accountorg", subRow.get(selectOrgField));
            } else {
                dataMap.put("accountorg", defalulOrgId);
            }
            //业务维度
            if (StringUtils.contains(provisiondimension, "businessdimension")) {
                // The row's access value must equal a map key, including its type (Long versus
                // String), for the lookup to match.
                if (mappingObjects != null && mappingObjects.containsKey(subRow.get(selectAccessField))) {
                    dataMap.put("bizdimensiontype", entityName);
                    dataMap.put("bizdimensionname", mappingObjects.get(subRow.get(selectAccessField)).getString("name"));
                    dataMap.put("bizdimensionid", subRow.get(selectAccessField));
                } else {
                    if (isHasMapping) {
                        // With a mapping active, a row that cannot be tied to a mapped object is
                        // left out of the result rather than given the default dimension.
                        continue;
                    }
                    if (null != businessdimensionObj) {
                        //使用为预提计划配置的默认业务维度
                        buildDefaultBusinessDimension(businessdimensionObj, dataMap);
                    }
                }
            }
            if (bothTrue(isHasMapping, StringUtils.isNotBlank(selectAccessField))) {
                // This key must be built exactly as in the grouping above (org value
                // followed directly by access value, no separator), or the detail lookup returns
                // null.
                dataMap.put("ruleListDetail", groupByFieldsWithDetailMap.get(subRow.getString(selectOrgField) + subRow.getString(selectAccessField)));
            } else {

                // Without a mapping the raw rows are keyed by the org value alone, matching the
                // single-field grouping above.
                dataMap.put("ruleListDetail", groupByFieldsWithDetailMap.get(subRow.getString(selectOrgField)));
            }
            data.add(dataMap);
        }
        newDataSet.close();
        dataSet.close();
        return data;
    }

    /**
     * The first argument is unboxed, so a null Boolean throws a NullPointerException; callers pass
     * non-null values.
     */
    private static boolean bothTrue(Boolean first, boolean second) {
        return first && second;
    }

    /**
     * Copies the default mapping entry into the result map. The id is converted to Long when the
     * mapped entity uses a long primary key, so "123" becomes 123L. A non-numeric id would then
     * throw NumberFormatException.
     */
    private void buildDefaultBusinessDimension(DynamicObject businessdimensionObj, Map<String, Object> dataMap) {
        dataMap.put("bizdimensiontype", businessdimensionObj.get("group.mapobject.id"));
        dataMap.put("bizdimensionname", businessdimensionObj.getString("entryentity.businessname"));
        String id = businessdimensionObj.getString("entryentity.businessid");
        boolean longPk = EntityUtils.isLongPk(businessdimensionObj.getString("group.mapobject.id"));
        dataMap.put("bizdimensionid", longPk ? Long.valueOf(id) : id);
    }
    /**
     * Splits on commas only; surrounding spaces stay part of each piece.
     */
    private String[] splitSelectKey(String selectKey) {
        return selectKey.split(",");
    }


    /**
     * 根据取数逻辑设置取数时间范围
     *
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @param accessLogic 取数逻辑
     * @return 查询日期范围
     */
    private ImmutablePair<Date, Date> setQueryDateByAccessLogic(Date startDate, Date endDate, String accessLogic) {

        // 累计规则
        if (accessLogic.equals(RuleConfigEnum.CUMULATIVE.getRuleConfigCode())) {
            // Cumulative: the start moves to the first day of its year, so a range over months 4
            // to 6 of a year becomes months 1 to 6.
            startDate = DateUtils.getFirstDateOfYear(startDate);
        }
        // 期初规则
        if (accessLogic.equals(RuleConfigEnum.TOBEGIN.getRuleConfigCode())) {
            // Opening: both ends fall in the start date's month, from its first to its last day.
            startDate = DateUtils.getFirstDateOfMonth(startDate);
            // 期初期末规则均取开始日期所在月
            endDate = DateUtils.getLastDateOfMonth(startDate);
        }
        // 期末规则
        if (accessLogic.equals(RuleConfigEnum.TOEND.getRuleConfigCode())) {
            // Closing: both ends fall in the end date's month, from its first to its last day.
            startDate = DateUtils.getFirstDateOfMonth(endDate);
            // 期初期末规则均取截止日期所在月
            endDate = DateUtils.getLastDateOfMonth(endDate);
        }
        // 上期期末规则：取开始日期上一个月
        if (accessLogic.equals(RuleConfigEnum.SQQMS.getRuleConfigCode())) {
            // Previous period end: the start moves back one month and the end becomes that month's
            // last day. A start on the first of a month therefore gives the whole previous month.
            startDate = DateUtils.addMonth(startDate, -1);
            endDate = DateUtils.getLastDateOfMonth(startDate);
        }
        // 上年累计数规则
        if (accessLogic.equals(RuleConfigEnum.SNLJS.getRuleConfigCode())) {
            // Keeps the original start so the end can be derived from it after startDate is
            // overwritten.
            Date tempStartDate = startDate;
            // Previous-year cumulative: the range becomes the whole calendar year before the start
            // date's year.
            startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(startDate, -1));
            endDate = DateUtils.getLastDateOfYear(DateUtils.addYear(tempStartDate, -1));
        }
        // 上年同期数规则
        if (accessLogic.equals(RuleConfigEnum.SNTQS.getRuleConfigCode())) {
            // Same period last year: both ends move back twelve months, keeping the range's length
            // in months.
            startDate = DateUtils.addMonth(startDate, -12);
            endDate = DateUtils.addMonth(endDate, -12);
        }
        // 上年下期数
        if (accessLogic.equals(RuleConfigEnum.SNXQS.getRuleConfigCode())) {
            // For a single-day range both ends shift by the same addTime offsets; otherwise both
            // ends move back twelve months and forward by the month span.
            if (DateUtils.isSameDay(startDate, endDate)) {
                startDate = DateUtils.addTime(startDate, -1, 0, 1);
                endDate = DateUtils.addTime(endDate, -1, 0, 1);
            } else {
                int monthOffSet = DateUtils.getMonthSpan(startDate, endDate);
                startDate = DateUtils.addMonth(startDate, -12 + monthOffSet);
                endDate = DateUtils.addMonth(endDate, -12 + monthOffSet);
            }
        }
        // 上年下下期数
        if (accessLogic.equals(RuleConfigEnum.SNXXQS.getRuleConfigCode())) {
            // Like the rule above, but the forward shift is doubled: twice the month span in the
            // multi-day case, and the next addTime offset in the single-day case.
            if (DateUtils.isSameDay(startDate, endDate)) {
                startDate = DateUtils.addTime(startDate, -1, 0, 2);
                endDate = DateUtils.addTime(endDate, -1, 0, 2);
            } else {
                int monthOffSet = DateUtils.getMonthSpan(startDate, endDate);
                startDate = DateUtils.addMonth(startDate, -12 + monthOffSet * 2);
                endDate = DateUtils.addMonth(endDate, -12 + monthOffSet * 2);
            }
        }
        // 上年整期数
        if (accessLogic.equals(RuleConfigEnum.SNZHQS.getRuleConfigCode())) {
            // For a single day, the range becomes the whole last day of the year before the start
            // date.
            if (DateUtils.isSameDay(startDate, endDate)) {
                Date lastYear = DateUtils.addTime(startDate, -1, 0, 0);
                Date lastYearLastDay = DateUtils.getLastDateOfYear(lastYear);
                startDate = DateUtils.getDayFirst(lastYearLastDay);
                endDate = DateUtils.getDayLast(lastYearLastDay);
            } else {
                // The range ends on the last day of the previous year and, after truncation to
                // month starts, covers span months back from it. If getMonthSpan gives 3, it runs
                // from the first day of month 10 to the end of month 12 of that year.
                int monthOffSet = DateUtils.getMonthSpan(startDate, endDate);
                endDate = DateUtils.addMonth(endDate, -12);
                endDate = DateUtils.getLastDateOfYear(endDate);
                endDate = DateUtils.getLastDateOfMonth(endDate);
                startDate = DateUtils.addMonth(endDate, -monthOffSet + 1);
                startDate = DateUtils.getFirstDateOfMonth(startDate);
            }
        }
        return ImmutablePair.of(startDate, endDate);
    }

    /**
     * 日期按月增加
     * @param date 日期
     * @param imonth 增加的月数
     * @return 增加后的日期
     */
    public static Date addMonth(Date date, int imonth) {
        // Uses the default time zone and locale. Calendar.add keeps the day of month where
        // possible and clamps it otherwise, so the 31st moved into a 30-day month lands on the
        // 30th.
        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
        cd.add(Calendar.MONTH, imonth);
        return cd.getTime();
    }


    /**
     * 获取映射关系，key表单id value 映射关系对象
     *
     * @param tableId    表id
     * @param orgId      组织id
     * @param categoryId 税种
     * @param startDate  开始日期
     * @param endDate    结束日期
     * @return 映射关系过滤条件
     */
    private Map<Long, QFilter> handledataSourceMappingMap(Long tableId, Long orgId, Long categoryId, Date startDate,Date endDate) {
        // Starts as an empty map so callers can test containsKey without a null check when the
        // lookup fails or returns no data.
        Map<Long, QFilter> dataSourceResultMap = new HashMap<>(8);
        TaxResult<Map<Long, Map<String, Object>>> dataSourceMappingResult = TaxcOrgMappingDataServiceHelper.getDataSourceMappingList(Collections.singletonList(tableId), orgId, startDate, endDate, categoryId);
        if (ObjectUtils.isNotEmpty(dataSourceMappingResult) && dataSourceMappingResult.isSuccess() && ObjectUtils.isNotEmpty(dataSourceMappingResult.getData())) {
            Map<Long, Map<String, Object>> dataSourceMap = dataSourceMappingResult.getData();
            dataSourceResultMap = FilterBuilderUtils.buildMappingQfilter(dataSourceMap);
        }
        return dataSourceResultMap;
    }

    private List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, Long tableId) {
        // The data source record is read through the cache by table id; its entity name is the
        // default entity for the org field.
        DynamicObject dataSourceObject = BusinessDataServiceHelper.loadSingleFromCache(tableId, "tctb_custom_datasource");
        String entryName = dataSourceObject.getString("entityname");
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        Map<String, String> fieldMap = RuleAccessUtil.getTableFields(tableId);
        // An org field given as "entity.field" is split into entity key and field name. A bare
        // name is taken to be on the main entity. Only the first two dot-separated parts are used.
        String org = fieldMap.get("orgstate");
        //是否存在组织字段
        if (null != org) {
            String entityKey = entryName;
            String orgFieldName = org;
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            // Without an org field on the table, the input list is returned as is.
            orgList = TaxOrgTakeRelationServiceHelper.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }

    /**
     * 根据纳税组织获取默认核算组织
     *
     * @param taxOrgId 纳税组织
     * @return 核算组织
     */
    private static Long getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        // Returns null when the call fails, is unsuccessful or has no data, leaving the caller
        // without a default accounting org.
        TaxResult<Long> result = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxOrgId);
        if (result != null && result.isSuccess() && result.getData() != null) {
            return result.getData();
        }
        return null;
    }

    private static String getOrgFunc(Long tableId) {
        // Parses the org field the same way getOrgListByRelation does, but takes the entity from
        // the table field map. It returns null when the table has no org field.
        Map<String, String> fieldMap = RuleAccessUtil.getTableFields(tableId);
        String entityName = fieldMap.get("entity");
        String org = fieldMap.get("orgstate");
        //是否存在组织字段
        if (null != org) {
            String entityKey = entityName;
            String orgFieldName = org;
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            return MetadataUtil.getOrgFun(entityName, entityKey, orgFieldName);
        }
        return null;
    }

    private static DynamicObjectCollection getOrgMappingByOrgIdAndCategoryIdAndGroup(Long orgId,
                                                                                     Long categoryId,
                                                                                     Long mappingObjectId,
                                                                                     Date startDate,
                                                                                     Date endDate) {
        // Returns null on a null, unsuccessful or empty-data result, which
        // getDefaultBusinessDimensionObj treats as no default.
        TaxResult<DynamicObjectCollection> result = TaxcOrgMappingDataServiceHelper
                .getOrgMappingByOrgIdAndCategoryIdAndGroup(orgId, categoryId, mappingObjectId, startDate, endDate);
        if (result != null && result.isSuccess() && result.getData() != null) {
            return result.getData();
        }
        return null;
    }

    private static Map<Object, DynamicObject> getMappingObject(List<Object> ids, String entityName) {
        try {
            // The ids are converted to the key type the entity uses, Long or String, before
            // filtering. For example the value 42 becomes 42L for a long-key entity or "42"
            // otherwise.
            boolean longPk = EntityUtils.isLongPk(entityName);
            DynamicObject[] objects;
            if (longPk) {
                List<Long> idList = ids.stream().map(o -> Long.valueOf(String.valueOf(o))).collect(Collectors.toList());
                objects = BusinessDataServiceHelper.load(entityName, "id, name", new QFilter[]{new QFilter("id", "in", idList)});
            } else {
                List<String> idList = ids.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
                objects = BusinessDataServiceHelper.load(entityName, "id, name", new QFilter[]{new QFilter("id", "in", idList)});
            }
            // Returns null rather than an empty map when nothing loads; buildData then treats
            // every row as unmapped.
            if (!bothTrue(Boolean.TRUE, objects != null && objects.length > 0)) {
                return null;
            }
            // Keys are the loaded "id" values, so their type follows the entity's key type. A
            // repeated id would make toMap throw IllegalStateException.
            return Arrays.stream(objects).collect(Collectors.toMap(d -> d.get("id"), v -> v));
        } catch (Exception e) {
            throw e;
        }
    }

}
