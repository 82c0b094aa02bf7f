/*
 * Runs one rule's fetch settings as a pool task and returns a list of detail ledger rows. Each
 * setting with a source table and amount field is turned into filters for the organisation and
 * date range, plus any stored condition and optional tax-rate filter. Its amount column is then
 * queried and summed. Invoice rows are also recorded in two maps shared with the caller. Each
 * resulting detail carries the raw fetched value and the amount converted by rate, data type and
 * direction.
 */
package kd.taxc.tcvat.business.service.engine.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则取数任务：规则的每行取数设置，从其数据源取本组织本期(所属月份，无月份时为模型起止日期)满足规则条件的数据，
 * 汇总取数字段生成一行明细台账
 */
public class NewRuleSettingTask implements Task {

    /**
     * Passed in by the caller and written for every invoice row, so tasks sharing these maps see
     * each other's invoice usage and duplicates.
     */
    protected final Map<String, String> allInvoiceItemIdBeUsedMap;
    protected final Map<String, Map<String, Object>> repeatInvoiceDataMap;
    protected final DynamicObject rule;
    protected final EngineModel model;
    protected final DynamicObjectCollection settings;
    protected final String serialno;
    protected final String saveEntity;
    /**
     * Only used for a rate filter when non-blank and the source entity is sim_vatinvoice; also
     * passed to the rate calculation.
     */
    protected final String taxRate;
    /**
     * Appended to every setting field name to pick an alternate column set; null becomes an empty
     * string.
     */
    protected final String suffix;
    /**
     * The value "count" makes fetchamount the row count instead of the summed amount.
     */
    protected final String type;
    /**
     * A year-month string; when null the model's own dates bound the fetch.
     */
    protected final String taxperiod;

    public NewRuleSettingTask(Map<String, String> allInvoiceItemIdBeUsedMap, Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject rule,
                              EngineModel model, DynamicObjectCollection settings, String serialno, String saveEntity, String taxRate, String suffix,
                              String type, String taxperiod) {
        this.allInvoiceItemIdBeUsedMap = allInvoiceItemIdBeUsedMap;
        this.repeatInvoiceDataMap = repeatInvoiceDataMap;
        this.rule = rule;
        this.model = model;
        this.settings = settings;
        this.serialno = serialno;
        this.saveEntity = saveEntity;
        this.taxRate = taxRate;
        this.suffix = suffix == null ? "" : suffix;
        this.type = type;
        this.taxperiod = taxperiod;
    }

    @Override
    public Object call() {
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject setting : settings) {
            // Settings lacking a source table or amount field are skipped, so there may be fewer
            // details than settings.
            if (setting.getDynamicObject("table" + suffix) != null && setting.getDynamicObject("amountfield" + suffix) != null) {
                details.add(fetch(setting));
            }
        }
        return details;
    }

    /** 取数组织 */
    protected Long getOrgId() {
        return Long.parseLong(model.getOrgId());
    }

    private DynamicObject fetch(DynamicObject setting) {
        Map<String, String> fields = RuleConfigUtils.get(setting.getDynamicObject("table" + suffix).getLong("id"));
        String entity = fields.get("entity");
        DynamicObject amountField = setting.getDynamicObject("amountfield" + suffix);
        String subName = amountField.getString("fieldsubname");
        // The amount sits on a sub-entry when its sub name is set and differs from the entity.
        // Then both id and amount are read per entry line.
        boolean onEntry = StringUtils.isNotBlank(subName) && !subName.equals(entity);
        String selectField = onEntry ? subName + "." + amountField.getString("fieldname") : amountField.getString("fieldname");
        // With a taxperiod the range runs from the first day of that month to the end of its last
        // day. Without one it runs from the model start to the end of the last day of the month
        // containing the model end date.
        Date start = taxperiod == null ? DateUtils.stringToDate(model.getStartDate()) : DateUtils.stringToDate(taxperiod, "yyyy-MM");
        Date end = DateUtils.getDayLast(DateUtils.getLastDateOfMonth(taxperiod == null ? DateUtils.stringToDate(model.getEndDate()) : start));
        List<QFilter> filters = new ArrayList<>();
        RuleSettingUtils.setFilter(fields, filters, String.valueOf(getOrgId()), new Date[]{start, end});
        boolean invoiceSetting = "invoiceentity".equals(setting.getDynamicObjectType().getName());
        // Invoice-entity settings use invoiceconditionjson without the suffix; other settings use
        // the suffixed condition.
        String conditionjson = invoiceSetting ? setting.getString("invoiceconditionjson") : setting.getString("conditionjson" + suffix);
        if (StringUtils.isNotBlank(conditionjson)) {
            filters.add(FilterBuilderUtils.buildFilter(conditionjson, entity));
        }
        boolean invoice = "sim_vatinvoice".equals(entity);
        if (invoice && StringUtils.isNotBlank(taxRate)) {
            // The rate string is trimmed, stripped of "%" and divided by
            // NewRuleSettingUtils.ONE_HUNDRED before filtering items.taxrate.
            BigDecimal rate = new BigDecimal(RuleSettingUtils.trimTaxRate(taxRate).replace("%", "")).divide(NewRuleSettingUtils.ONE_HUNDRED);
            InvoiceTaskUtils.setRateFilter(filters, "items.taxrate", rate, setting.getBoolean("differenceinvoice" + suffix), entity);
        }
        String idField = onEntry ? subName + ".id" : "id";
        // Invoice queries also select invoiceno for duplicate tracking.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, idField + " as id," + (invoice ? "invoiceno," : "") + selectField + " as amount",
                filters.toArray(new QFilter[0]));
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // Whether each amount is taken as absolute depends on the setting's absolute flag.
            total = total.add(NewRuleSettingUtils.getAbsAmount(setting.getBoolean("absolute" + suffix), "amount", row));
            if (invoice) {
                InvoiceTaskUtils.setInvoicedataMapAndErrorMap(row, allInvoiceItemIdBeUsedMap, repeatInvoiceDataMap, rule, null);
            }
        }
        DynamicObject detail = IncomeUtils.createAccountDetailDynamicObject(saveEntity, Collections.emptyMap(), serialno, model, taxperiod,
                model.getStartDate(), model.getEndDate(), rule, setting, suffix, type);
        // fetchamount keeps the raw result, while the converted amount below goes into the amount
        // field.
        detail.set("fetchamount", "count".equals(type) ? BigDecimal.valueOf(rows.size()) : total);
        String rate = RuleSettingUtils.getCalculateTaxRate(setting, rule, detail, taxRate, suffix);
        BigDecimal amount = RuleSettingUtils.getAmount(rate, setting.getString("datatype" + suffix), total, setting.getString("datadirection" + suffix));
        // Entities listed in INVOICE_DETAIL_ENTITIES store the result in invoiceamount, others in
        // amount.
        detail.set(NewRuleSettingUtils.INVOICE_DETAIL_ENTITIES.contains(saveEntity) ? "invoiceamount" : "amount", amount);
        return detail;
    }
}
