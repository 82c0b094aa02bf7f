/*
 * Base class for strategies chosen per taxpayer type by TcvatDraftService.getStrategy. By default
 * there are no declare steps, nothing blocks an org change, the engine model comes from
 * TaxDeclareHelper, and the engine runs through YbhzEngineUtils. insertCheckData rebuilds the
 * check data in three steps. It deletes the rows for the org, period and purpose. It then writes
 * one total per invoice type, then one row per invoice line the engine did not use. Both writes
 * use the same sim_vatinvoice query and the engine's entryIds. Subclasses override the steps or
 * pass sub-orgs through declareTypeMap.
 */
package kd.taxc.tcvat.business.service.draft.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.util.YbhzEngineUtils;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * 纳税人类别的申报策略：申报步骤、引擎模型、台账引擎、勾稽数据与申报表计算
 */
public abstract class TcvatStrategy {

    /**
     * Each strategy instance has its own DraftService, which calculate uses.
     */
    protected DraftService draftService = new DraftService();

    /**
     * 申报步骤，按步骤号
     */
    public Map<String, DeclarePageType> getDeclareMapAndStatusMap() {
        // Empty in the base class. A LinkedHashMap keeps overrides in step order.
        return new LinkedHashMap<>();
    }

    /**
     * 切换组织时的校验，返回 true 时不再继续
     */
    public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
        // FALSE lets the org change go ahead.
        return Boolean.FALSE;
    }

    public EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache, String draftPurpose) {
        return TaxDeclareHelper.buildEngineModel(orgId, skssqq, skssqz, taxPayerType, pageCache, draftPurpose);
    }

    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        // Runs in the current request context, or in a new one if none exists. Interrupt,
        // execution and timeout exceptions propagate, and the same model object is returned.
        YbhzEngineUtils.execute(RequestContext.getOrCreate(), engineModel);
        return engineModel;
    }

    /**
     * 生成勾稽数据：报表勾稽关系、发票勾稽关系
     */
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate, String enddate, String planid) {
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
        // One filter covers org, exact start and end, and purpose, and it serves both check
        // entities.
        QFilter filter = getDeleteCheckDataFilter(orgId, startdate, enddate, engineModel.getDraftMetaDataDTO().getDraftPurpose());
        // Old rows are removed first, so running again does not add duplicate check data.
        DeleteServiceHelper.delete("tcvat_checkdata_rule", new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_checkdata_invoice", new QFilter[]{filter});
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        // The base class passes an empty declareTypeMap, so only orgId itself is processed.
        saveRepInvoiceData(orgId, engineModel, startDate, endDate, invoiceTypeMap, "tcvat_checkdata_rule", new HashMap<>());
        // entryIds are the invoice item ids that the engine's rules read.
        saveInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), startDate, endDate, invoiceTypeMap, "tcvat_checkdata_invoice", new HashMap<>());
    }

    /**
     * 计算申报表：取公式结果，计算风险信息
     */
    public void calculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
        // pageCache must hold draftId and draftpurpose, which are passed on with the formula
        // results.
        Map<String, String> dataMap = FormulaService.query(pageCache, templateType, orgId, startdate, enddate, true);
        draftService.calcDraftRiskInfoHasDraft(pageCache.get("draftId"), pageCache.get("draftpurpose"), orgId, startdate, enddate, templateType, dataMap, pageCache);
    }

    /**
     * 申报表数据修改后重算附列资料
     */
    public void changeZlbData(Map<String, String> sejszlbData, String orgId, String startdate, String enddate, String taxpayerType, String prelevyrate) {
    }

    public Boolean validDeductionDraft(DraftDto draftDto) {
        return Boolean.TRUE;
    }

    /**
     * 发票类型 id 与名称
     */
    protected Map<String, String> getInvoiceTypeMap() {
        Map<String, String> invoiceTypeMap = new HashMap<>();
        // A null filter reads every invoice type, giving a map from id to name.
        QueryServiceHelper.query("bd_invoicetype", "id,name", null).forEach(type -> invoiceTypeMap.put(type.getString("id"), type.getString("name")));
        return invoiceTypeMap;
    }

    /**
     * 报表勾稽关系：各组织（declareTypeMap 的组织，为空时本组织）本期每种发票类型的发票金额与被规则取数的金额
     */
    protected void saveRepInvoiceData(String orgId, TcvatEngineModel engineModel, Date startDate, Date endDate, Map<String, String> invoiceTypeMap,
                                      String entity, Map<String, String> declareTypeMap) {
        List<DynamicObject> rows = new ArrayList<>();
        // An empty map means only orgId. Otherwise each key is a sub-org, and orgId is processed
        // only if it is one of the keys.
        for (String suborg : declareTypeMap.isEmpty() ? Collections.singleton(orgId) : declareTypeMap.keySet()) {
            Map<String, DynamicObject> byType = new LinkedHashMap<>();
            for (DynamicObject item : queryInvoiceItems(suborg, startDate, endDate)) {
                // One row per invoice type within each sub-org, created on the first item of that
                // type. A type id not in invoiceTypeMap gives the row a null name.
                DynamicObject row = byType.computeIfAbsent(item.getString("invoicetype"), type ->
                        newCheckRow(entity, orgId, suborg, engineModel, startDate, endDate, invoiceTypeMap.get(type), declareTypeMap));
                row.set("invoiceamount", row.getBigDecimal("invoiceamount").add(item.getBigDecimal("amount")));
                // Only items the engine read add to ruleamount. For example, items of 100 and 40,
                // with only the first read, give invoiceamount 140, ruleamount 100 and diffamount
                // 40.
                if (engineModel.getEntryIds().contains(item.getString("itemid"))) {
                    row.set("ruleamount", row.getBigDecimal("ruleamount").add(item.getBigDecimal("amount")));
                }
            }
            // The difference is worked out only after every item of the sub-org has been added.
            byType.values().forEach(row -> row.set("diffamount", row.getBigDecimal("invoiceamount").subtract(row.getBigDecimal("ruleamount"))));
            rows.addAll(byType.values());
        }
        // Rows of all sub-orgs are saved in a single call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 发票勾稽关系：各组织本期未被规则取数（不在 entryIds 中）的发票明细
     */
    protected void saveInvoiceNotConfigData(TcvatEngineModel engineModel, String orgId, Set<String> entryIds, Date startDate, Date endDate,
                                            Map<String, String> invoiceTypeMap, String entity, Map<String, String> declareTypeMap) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String suborg : declareTypeMap.isEmpty() ? Collections.singleton(orgId) : declareTypeMap.keySet()) {
            for (DynamicObject item : queryInvoiceItems(suborg, startDate, endDate)) {
                // This is the complement of the set counted into ruleamount: only items the engine
                // did not read.
                if (!entryIds.contains(item.getString("itemid"))) {
                    // One row per item line, so an invoice with two unread lines gives two rows
                    // with the same invoice number.
                    DynamicObject row = newCheckRow(entity, orgId, suborg, engineModel, startDate, endDate, invoiceTypeMap.get(item.getString("invoicetype")), declareTypeMap);
                    row.set("invoiceno", item.getString("invoiceno"));
                    row.set("invoiceamount", item.getBigDecimal("amount"));
                    row.set("invoicetax", item.getBigDecimal("tax"));
                    rows.add(row);
                }
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private DynamicObjectCollection queryInvoiceItems(String orgId, Date startDate, Date endDate) {
        // issuetime bounds are inclusive. Items are flattened, so each item line is one record
        // that repeats its invoice's number and type.
        return QueryServiceHelper.query("sim_vatinvoice", "invoiceno,invoicetype,items.id as itemid,items.amount as amount,items.tax as tax",
                new QFilter[]{new QFilter("orgid", "=", Long.valueOf(orgId)), new QFilter("issuetime", ">=", startDate), new QFilter("issuetime", "<=", endDate)});
    }

    private DynamicObject newCheckRow(String entity, String orgId, String suborg, TcvatEngineModel engineModel, Date startDate, Date endDate,
                                      String invoiceTypeName, Map<String, String> declareTypeMap) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        // org is the declaring org and suborg is the org whose invoices were read; they are the
        // same in the base class.
        row.set("org", Long.valueOf(orgId));
        row.set("suborg", Long.valueOf(suborg));
        // null when suborg is not a key of declareTypeMap.
        row.set("declaration", declareTypeMap.get(suborg));
        row.set("startdate", startDate);
        row.set("enddate", endDate);
        row.set("draftpurpose", engineModel.getDraftMetaDataDTO().getDraftPurpose());
        row.set("invoicetype", invoiceTypeName);
        return row;
    }

    protected QFilter getDeleteCheckDataFilter(String orgId, String startdate, String enddate, String draftPurpose) {
        // Dates are parsed from the same strings insertCheckData passes, so the delete matches the
        // rows it saves.
        return new QFilter("org", "=", Long.valueOf(orgId)).and(new QFilter("startdate", "=", DateUtils.stringToDate(startdate)))
                .and(new QFilter("enddate", "=", DateUtils.stringToDate(enddate))).and(new QFilter("draftpurpose", "=", draftPurpose));
    }
}
