/*
 * Before SQL scripts run, this upgrade hook moves invoice-type references onto the system
 * bd_invoicetype records. It loads the system invoice types and builds two maps keyed by number,
 * one to id and one to name. update then rewrites fbaseinvoicetype on the tables listed by
 * InvoiceTypeEntityMappingEnum, and dealIncomeData and dealPrepayData rewrite saved filter
 * conditions in income and prepay rules through dealEntryData. Each of the three steps runs in its
 * own required transaction, rolls back and logs on any throwable, and does not stop the other
 * steps; the result reports success either way.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.Base39Coder;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.common.enums.InvoiceTypeEntityMappingEnum;

import org.apache.commons.collections.CollectionUtils;

@SuppressWarnings({"All"})
public class InvoiceTypeUpgradeService implements IUpgradeService {
    private final static Log LOGGER = LogFactory.getLog(InvoiceTypeUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder info = new StringBuilder(ResManager.loadKDString("更新TCVAT发票类型过程", "InvoiceTypeUpgradeService_0", "taxc-tcvat"));
        // When bd_invoicetype metadata is missing, the whole upgrade is skipped and the result
        // carries success with no log.
        Boolean exist = metaIsExist("bd_invoicetype");
        if (exist) {
            DynamicObject[] objects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
            // Both maps use the invoice type number as key, so a number maps to its id in one and
            // its name in the other; Collectors.toMap throws IllegalStateException on a repeated
            // number, and nothing in this method catches it.
            Map<String, String> typeIdMap = Arrays.stream(objects).collect(Collectors.toMap(invoiceType -> invoiceType.getString("number"), invoiceType -> invoiceType.getString("id")));
            Map<String, String> typeNameMap = Arrays.stream(objects).collect(Collectors.toMap(invoiceType -> invoiceType.getString("number"), invoiceType -> invoiceType.getString("name")));
            // The three steps only read the two maps and never depend on each other's results.
            update(typeIdMap);
            dealIncomeData(typeIdMap, typeNameMap);
            dealPrepayData(typeIdMap, typeNameMap);
            upgradeResult.setLog(ResManager.loadKDString(info.toString(), "InvoiceTypeUpgradeService_0", "InvoiceTypeUpgradeService_1"));
        }
        return upgradeResult;
    }

    // For each enum entry whose entity metadata exists, it splits the comma-separated invoice type
    // codes and, for each code found in typeIdMap, queries ids of rows whose mapped field equals
    // that code, then issues one UPDATE per row setting fbaseinvoicetype to the code's
    // bd_invoicetype id. Example: codes "a,b" with only "a" in the map update only rows whose
    // field is a.
    private void update(Map<String, String> typeIdMap) {
        try (TXHandle handle = TX.required()) {
            try {
                for (InvoiceTypeEntityMappingEnum anEnum : InvoiceTypeEntityMappingEnum.values()) {
                    Boolean exist = metaIsExist(anEnum.getInvoiceEntity());
                    if (exist) {
                        List<String> values = Arrays.asList(anEnum.getInvoiceType().split(","));
                        for (String value : values) {
                            // Codes absent from typeIdMap are skipped, so their rows keep their
                            // current base invoice type.
                            if (typeIdMap.containsKey(value)) {
                                QFilter filter = new QFilter(anEnum.getFieldName(), "=", value);
                                DataSet dataSet = QueryServiceHelper.queryDataSet("InvoiceTypeUpgradeService_" + "update", anEnum.getInvoiceEntity(), "id", new QFilter[]{filter}, null);
                                try {
                                    if (dataSet.isEmpty()) {
                                        continue;
                                    }
                                    for (Row row : dataSet) {
                                        StringBuilder updateSql = new StringBuilder();
                                        updateSql.append("update ").append(anEnum.getTableName()).append(" set fbaseinvoicetype=").append('\'')
                                                .append(typeIdMap.get(value)).append('\'').append(" where fid=").append('\'')
                                                .append(row.getString("id")).append('\'').append(';');
                                        DBUtils.execute(updateSql.toString());
                                    }
                                } finally {
                                    // Closing in finally releases the DataSet on the continue path
                                    // and when an UPDATE throws.
                                    dataSet.close();
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // A failure anywhere rolls back every update of this step, including those already
                // made for earlier enum entries, and is only logged.
                handle.markRollback();
                LOGGER.error("update error", e);
            }
        }
    }


    // Loads prepay rules whose main or deduction entry condition text contains the invoice-type
    // label. Each non-empty entry collection is rewritten in memory by dealEntryData, and then all
    // loaded rules are saved in one update call.
    private void dealPrepayData(Map<String, String> typeIdMap, Map<String, String> typeNameMap) {
        try (TXHandle handle = TX.required()) {
            try {
                QFilter filter = new QFilter("entryentity.filtercondition", "like", ResManager.loadKDString("%发票类型%", "InvoiceTypeUpgradeService_2", "taxc-tcvat"))
                        .or(new QFilter("deductionentry.deductionfiltercondition", "like", ResManager.loadKDString("%发票类型%", "InvoiceTypeUpgradeService_2", "taxc-tcvat")));
                Boolean exist = metaIsExist("tcvat_rule_prepay");
                if (exist) {
                    DynamicObject[] objects = BusinessDataServiceHelper.load("tcvat_rule_prepay", "id,entryentity.filtercondition,entryentity.conditionjson,deductionentry.deductionfiltercondition,deductionentry.deductionconditionjson", new QFilter[]{filter});
                    // With no matching rules, this returns before saving, and the transaction ends
                    // with no changes.
                    if (objects == null || objects.length <= 0) {
                        return;
                    }
                    Arrays.stream(objects).forEach(ruleObject -> {
                        DynamicObjectCollection rows = ruleObject.getDynamicObjectCollection("entryentity");
                        if (rows != null && rows.size() > 0) {
                            dealEntryData(typeIdMap, rows, "filtercondition", "conditionjson", typeNameMap);
                        }
                        DynamicObjectCollection deductionRows = ruleObject.getDynamicObjectCollection("deductionentry");
                        if (deductionRows != null && deductionRows.size() > 0) {
                            dealEntryData(typeIdMap, deductionRows, "deductionfiltercondition", "deductionconditionjson", typeNameMap);
                        }
                    });

                    // Every loaded rule is saved, including rules whose rows dealEntryData left
                    // unchanged or only partly changed.
                    SaveServiceHelper.update(objects);
                }
            } catch (Throwable e) {
                handle.markRollback();
                LOGGER.error("dealPrepayData error", e);
            }
        }
    }

    // Follows the same flow as dealPrepayData, but for income rules and their entryentity and
    // invoiceentity collections.
    private void dealIncomeData(Map<String, String> typeIdMap, Map<String, String> typeNameMap) {
        try (TXHandle handle = TX.required()) {
            try {
                QFilter filter = new QFilter("entryentity.filtercondition", "like", ResManager.loadKDString("%发票类型%", "InvoiceTypeUpgradeService_2", "taxc-tcvat"))
                        .or(new QFilter("invoiceentity.invoicefiltercondition", "like", ResManager.loadKDString("%发票类型%", "InvoiceTypeUpgradeService_2", "taxc-tcvat")));
                Boolean exist = metaIsExist("tcvat_rule_income");
                if (exist) {
                    DynamicObject[] objects = BusinessDataServiceHelper.load("tcvat_rule_income", "id,entryentity.filtercondition,entryentity.conditionjson,invoiceentity.invoicefiltercondition,invoiceentity.invoiceconditionjson", new QFilter[]{filter});
                    if (objects == null || objects.length <= 0) {
                        return;
                    }
                    Arrays.stream(objects).forEach(ruleObject -> {
                        DynamicObjectCollection rows = ruleObject.getDynamicObjectCollection("entryentity");
                        if (rows != null && rows.size() > 0) {
                            dealEntryData(typeIdMap, rows, "filtercondition", "conditionjson", typeNameMap);
                        }
                        DynamicObjectCollection invoiceRows = ruleObject.getDynamicObjectCollection("invoiceentity");
                        if (invoiceRows != null && invoiceRows.size() > 0) {
                            dealEntryData(typeIdMap, invoiceRows, "invoicefiltercondition", "invoiceconditionjson", typeNameMap);
                        }
                    });

                    SaveServiceHelper.update(objects);
                }
            } catch (Throwable e) {
                handle.markRollback();
                LOGGER.error("dealIncomeData error", e);
            }
        }
    }

    // Mutates rows in place; the caller persists them. For each row whose condition text contains
    // the invoice-type label, it parses the JSON condition and renames every FilterRow on field
    // type to baseinvoicetype.number. It also adds BaseDataIds holding the mapped bd_invoicetype
    // ids, then rewrites the readable condition text using the collected type names.
    private void dealEntryData(Map<String, String> typeIdMap, DynamicObjectCollection rows, String fileConditionFieldName, String conditionJsonFieldName, Map<String, String> typeNameMap) {
        try {
            rows.stream().forEach(row -> {
                String filtercondition = row.getString(fileConditionFieldName);
                if (StringUtils.isNotEmpty(filtercondition) && filtercondition.contains(ResManager.loadKDString("发票类型", "InvoiceTypeUpgradeService_3", "taxc-tcvat"))) {
                    String conditionJson = row.getString(conditionJsonFieldName);
                    HashMap<String, Object> jsonMap = (HashMap<String, Object>) JsonUtil.fromJson(conditionJson, Map.class);
                    // rowList is edited in place through filterRow, so putting it back below only
                    // stores the same list again.
                    List<Map<String, Object>> rowList = (List<Map<String, Object>>) jsonMap.get("FilterRow");
                    List<String> types = new ArrayList<>();
                    rowList.forEach(filterRow -> {
                        if ("type".equals(filterRow.get("FieldName"))) {
                            filterRow.put("FieldName", "baseinvoicetype.number");
                            List<Map<String, Object>> baseDataIds = new ArrayList<>();
                            List<Map<String, Object>> value = (List<Map<String, Object>>) filterRow.get("Value");
                            value.stream().forEach(item -> {
                                Map<String, Object> baseDataId = new HashMap<>();
                                // Each BaseDataIds entry gets a newly generated id encoded with
                                // Base39Coder; a value missing from typeIdMap gets a null Value
                                // here and a null name in types.
                                baseDataId.put("Id", Base39Coder.toString(IDService.get().genLongId()));
                                baseDataId.put("Value", typeIdMap.get(item.get("Value")));
                                // types collects names across all type filter rows of this
                                // condition, in order, and they are later shown together.
                                types.add(typeNameMap.get(item.get("Value")));
                                baseDataIds.add(baseDataId);
                            });
                            filterRow.put("BaseDataIds", baseDataIds);
                        }
                    });

                    jsonMap.put("FilterRow", rowList);
                    row.set(conditionJsonFieldName, JsonUtil.toJson(jsonMap));

                    if (CollectionUtils.isNotEmpty(types)) {
                        // Splits the text into clauses on the localized separator, and every
                        // clause mentioning the label gets its first token replaced by the
                        // type-name label and its third by all names joined with ';'. Example:
                        // tokens [label, op, x] with types [A, B] become [nameLabel, op, A;B]. A
                        // clause with fewer than three space-separated tokens throws here.
                        String[] clauses = row.getString(fileConditionFieldName).split(ResManager.loadKDString("  并且      ", "InvoiceTypeUpgradeService_4", "taxc-tcvat"));
                        List<String> fileConditions = new ArrayList<>();
                        Arrays.asList(clauses).forEach(condition -> {
                            if (condition.contains(ResManager.loadKDString("发票类型", "InvoiceTypeUpgradeService_3", "taxc-tcvat"))) {
                                String[] tokens = condition.split(" ");
                                tokens[0] = ResManager.loadKDString("发票类型名称", "InvoiceTypeUpgradeService_5", "taxc-tcvat");
                                tokens[2] = String.join(";", types);
                                fileConditions.add(StringUtils.join(tokens, " "));
                            } else {
                                fileConditions.add(condition);
                            }
                        });
                        if (CollectionUtils.isNotEmpty(fileConditions)) {
                            // A single clause is stored as is, without the separator.
                            if (fileConditions.size() > 1) {
                                row.set(fileConditionFieldName, StringUtils.join(fileConditions.toArray(), ResManager.loadKDString("  并且      ", "InvoiceTypeUpgradeService_4", "taxc-tcvat")));
                            } else {
                                row.set(fileConditionFieldName, fileConditions.toArray()[0]);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any failure stops processing of the remaining rows and is only logged, so the caller
            // still saves rows already changed.
            LOGGER.error("dealEntryData error", e);
        }
    }


    // Any exception from the metadata lookup counts as absence; it is logged and false is
    // returned.
    private static Boolean metaIsExist(String entryName) {
        Boolean exist = false;
        try {
            MetadataUtil.getEntityById(entryName);
            exist = true;
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return exist;
    }
}
