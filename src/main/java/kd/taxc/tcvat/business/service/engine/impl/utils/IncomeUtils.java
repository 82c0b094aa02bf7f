/*
 * Static helpers for the VAT tax engine. Both groupSummaryData overloads keep only rows whose
 * taxreductiontype is "1" and group them by reduction id, code and name. Each group's amounts are
 * summed and turned into a new summary DynamicObject, whose entity type comes from the model's
 * draft metadata. The other helpers sum a BigDecimal field over a list, find a rule by primary
 * key, and build one account detail row from a settings object whose field names carry a suffix.
 * The only shared state is the static rate map, which is filled once at class load.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * description: 报表处理的工具类
 */
public class IncomeUtils {

    /**
     * Maps each VAT_CEKCLX code to a rate label; several codes can share one label, as 003 and 004
     * both give "6%".
     */
    private static final Map<String, String> diff_rates;

    static {
        diff_rates = new HashMap<>();
        diff_rates.put("VAT_CEKCLX_001", "13%");
        diff_rates.put("VAT_CEKCLX_002", "9%");
        diff_rates.put("VAT_CEKCLX_003", "6%");
        diff_rates.put("VAT_CEKCLX_004", "6%");
        diff_rates.put("VAT_CEKCLX_005", "5%");
        diff_rates.put("VAT_CEKCLX_006", "3%");
    }

    /**
     * Returns the map instance itself rather than a copy, so any change a caller makes is seen by
     * every later caller.
     */
    public static Map<String, String> getDiffRates() {
        return diff_rates;
    }

    /**
     * Joins id, code and name into one grouping key; split needs it escaped as a regex, hence the
     * "\\" prefix below.
     */
    private static final String FIELD_SEPARATER = "|";

    /**
     * Returns an empty list when the input is empty, when no row has taxreductiontype "1", or when
     * every group sums to zero; type selects the summed field and how the period fields are
     * filled.
     */
    public static List<DynamicObject> groupSummaryData(String type, TcvatEngineModel model, List<DynamicObject> summaryOriginalList) {
        List<DynamicObject> summaryGroupList = new ArrayList<>();
        List<DynamicObject> summaryGroupDataList = new ArrayList<>();
        if (summaryOriginalList.size() > 0) {
            for (DynamicObject dynamicObject : summaryOriginalList) {
                if (StringUtils.equals("1", dynamicObject.getString("taxreductiontype"))) {
                    summaryGroupList.add(dynamicObject);
                }
            }
        } else {
            return summaryGroupDataList;
        }
        if (summaryGroupList.size() > 0) {
            // Every summary row reuses the serialno of the first qualifying row, so the input is
            // expected to share one serial number.
            String serialno = summaryGroupList.get(0).getString("serialno");
            Map<String, List<DynamicObject>> currentDataMap = new HashMap<>(summaryGroupList.size());
            for (DynamicObject dynamicObject : summaryGroupList) {
                //按税减免id、code、name分组
                String code = dynamicObject.getString("taxreductioncode");
                String name = dynamicObject.getString("taxreductionname");
                Long id = dynamicObject.getLong("taxreductionid");
                // Example: id 101, code "A", name "B" give the key "101|A|B"; a null code or name
                // is concatenated as the text "null" and written back that way.
                String uniqueKey = id + FIELD_SEPARATER + code + FIELD_SEPARATER + name;
                // A list is never stored empty, so this branch runs only the first time a key is
                // seen; later rows append to the existing list.
                if (null == currentDataMap.get(uniqueKey) || currentDataMap.get(uniqueKey).size() <= 0) {
                    List<DynamicObject> collection = new ArrayList<>();
                    collection.add(dynamicObject);
                    currentDataMap.put(uniqueKey, collection);
                } else {
                    List<DynamicObject> collection = currentDataMap.get(uniqueKey);
                    collection.add(dynamicObject);
                    currentDataMap.put(uniqueKey, collection);
                }
            }
            // Numbering starts at 4 and advances only after a row is kept, so zero groups use no
            // number; HashMap iteration order, not input order, decides which group gets which
            // number.
            int index = 4;
            for (Map.Entry<String, List<DynamicObject>> entry : currentDataMap.entrySet()) {
                // Entity type is resolved through the model's income detail map under the key
                // "tcvat_taxdeduce_sum", once for each group.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getIncome().getDetailMetaDataNameMap().get("tcvat_taxdeduce_sum"));
                DynamicObject summary = new DynamicObject(entityType);
                summary.set("serialno", serialno);
                String key = entry.getKey();
                // The -1 limit keeps trailing empty parts, so an empty name still yields three
                // parts, for example "101|A|" gives "101", "A" and "".
                String[] keyParts = key.split("\\" + FIELD_SEPARATER, -1);
                //减免税额求和
                BigDecimal currentTotalAmount = BigDecimal.ZERO;
                for (DynamicObject dyo : entry.getValue()) {
                    String property = "taxamount";
                    //小规模的数据取发票总金额
                    if ("SmallScaleIncomeEngine".equals(type)) {
                        property = "totalinvoiceamount";
                    }
                    currentTotalAmount = currentTotalAmount.add(dyo.getBigDecimal(property));
                }
                //减免金额为0的不生成
                if (currentTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                //减免税额总和
                summary.set("mzzzsxmxse", currentTotalAmount);

                summary.set("creater", RequestContext.get().getUserId());
                summary.set("createdate", new Date());
                summary.set("modifier", RequestContext.get().getUserId());
                summary.set("modifydate", new Date());
                summary.set("ewbhxh", index);
                // Parsing the first key part needs a non-null taxreductionid on every grouped row,
                // because a null id becomes the text "null" and cannot be parsed.
                summary.set("taxreductionid", Long.parseLong(keyParts[0]));
                summary.set("taxreductioncode", keyParts[1]);
                summary.set("taxreductionname", keyParts[2]);
                // uniquekey combines only code and name, so two groups that differ only by id get
                // the same uniquekey.
                summary.set("uniquekey", keyParts[1] + "|" + keyParts[2]);
                summary.set("org", model.getOrgId());
                // Default period from the model's custom map; the next block overwrites it for the
                // two income engine types.
                summary.set("taxperiod", model.getCustom().get("taxperiod"));

                //小规模和报表引擎的 申报所属时间单独处理
                if ("SmallScaleIncomeEngine".equals(type) || "IncomeEngine".equals(type)) {
                    // Keeps the first seven characters of the start date string, the year-month
                    // part, so the string must be at least seven characters long.
                    summary.set("taxperiod", model.getStartDate().substring(0, 7));
                    summary.set("deadline", model.getCustom().get("deadLine"));
                }
                summaryGroupDataList.add(summary);
                index++;
            }
        }
        return summaryGroupDataList;
    }

    /**
     * 按减免税分组汇总，并写入申报起止日期和纳税人类型
     */
    public static List<DynamicObject> groupSummaryData(Long orgid, TcvatEngineModel model, List<DynamicObject> summaryOriginalList) {
        // Same grouping, zero skip and numbering from 4 as the type-based overload, but it always
        // sums taxamount, looks up the entity under DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM and
        // writes start date, end date and taxpayer type instead of period and deadline.
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        Map<String, String> incomeSummaryDetailMap = draftMetaDataDTO.getIncome().getDetailMetaDataNameMap();
        List<DynamicObject> summaryGroupList = new ArrayList<>();
        List<DynamicObject> summaryGroupDataList = new ArrayList<>();
        if (summaryOriginalList.size() > 0) {
            for (DynamicObject dynamicObject : summaryOriginalList) {
                if (StringUtils.equals("1", dynamicObject.getString("taxreductiontype"))) {
                    summaryGroupList.add(dynamicObject);
                }
            }
        } else {
            return summaryGroupDataList;
        }
        if (summaryGroupList.size() > 0) {
            String serialno = summaryGroupList.get(0).getString("serialno");
            Map<String, List<DynamicObject>> currentDataMap = new HashMap<>(summaryGroupList.size());
            for (DynamicObject dynamicObject : summaryGroupList) {
                //按税减免id、code、name分组
                String code = dynamicObject.getString("taxreductioncode");
                String name = dynamicObject.getString("taxreductionname");
                Long id = dynamicObject.getLong("taxreductionid");
                String uniqueKey = id + FIELD_SEPARATER + code + FIELD_SEPARATER + name;
                if (null == currentDataMap.get(uniqueKey) || currentDataMap.get(uniqueKey).size() <= 0) {
                    List<DynamicObject> collection = new ArrayList<>();
                    collection.add(dynamicObject);
                    currentDataMap.put(uniqueKey, collection);
                } else {
                    List<DynamicObject> collection = currentDataMap.get(uniqueKey);
                    collection.add(dynamicObject);
                    currentDataMap.put(uniqueKey, collection);
                }
            }
            int index = 4;
            for (Map.Entry<String, List<DynamicObject>> entry : currentDataMap.entrySet()) {
                // The metadata map is read once before the loop; only the entity type lookup
                // repeats for each group.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM));
                DynamicObject summary = new DynamicObject(entityType);
                summary.set("serialno", serialno);
                String key = entry.getKey();
                String[] keyParts = key.split("\\" + FIELD_SEPARATER, -1);
                //减免税额求和
                BigDecimal currentTotalAmount = BigDecimal.ZERO;
                for (DynamicObject dyo : entry.getValue()) {
                    currentTotalAmount = currentTotalAmount.add(dyo.getBigDecimal("taxamount"));
                }
                //减免金额为0的不生成
                if (currentTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                //减免税额总和
                summary.set("mzzzsxmxse", currentTotalAmount);

                summary.set("creater", RequestContext.get().getUserId());
                summary.set("createdate", new Date());
                summary.set("modifier", RequestContext.get().getUserId());
                summary.set("modifydate", new Date());
                summary.set("ewbhxh", index);
                summary.set("taxreductionid", Long.parseLong(keyParts[0]));
                summary.set("taxreductioncode", keyParts[1]);
                summary.set("taxreductionname", keyParts[2]);
                summary.set("uniquekey", keyParts[1] + "|" + keyParts[2]);
                summary.set("org", model.getOrgId());
                // Start and end dates are parsed from the model's date strings with DateUtils'
                // default format.
                summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
                summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
                summary.set("taxpayertype", model.getCustom().get("taxPayerType"));

                summaryGroupDataList.add(summary);
                index++;
            }
        }
        return summaryGroupDataList;
    }

    /**
     * Adds the "amount" field over all records; an empty list yields BigDecimal.ZERO.
     */
    public static BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        BigDecimal totalAmount = BigDecimal.ZERO;

        for (DynamicObject accounting : accountingList) {
            totalAmount = totalAmount.add(accounting.getBigDecimal("amount"));
        }

        return totalAmount;
    }

    /**
     * Same summation over "taxamount"; an empty list yields zero.
     */
    public static BigDecimal getAccountingTaxAmount(List<DynamicObject> accountingList) {
        BigDecimal totalAmount = BigDecimal.ZERO;

        for (DynamicObject accounting : accountingList) {
            totalAmount = totalAmount.add(accounting.getBigDecimal("taxamount"));
        }

        return totalAmount;
    }

    /**
     * General form of the two sums above, with the field name supplied by the caller.
     */
    public static BigDecimal getInvoiceTotalAmount(List<DynamicObject> invoiceList, String propertyName) {
        BigDecimal totalAmount = BigDecimal.ZERO;

        for (DynamicObject invoice : invoiceList) {
            totalAmount = totalAmount.add(invoice.getBigDecimal(propertyName));
        }

        return totalAmount;
    }

    /**
     * Returns null for a null or empty list or when nothing matches; otherwise the first rule
     * whose primary key equals incomeid.
     */
    public static DynamicObject getIncomeRule(Long incomeid, List<DynamicObject> rules) {
        if (rules == null || rules.size() == 0) {
            return null;
        }
        for (DynamicObject rule : rules) {
            // Long.equals is type-sensitive, so a primary key held as a numeric type other than
            // Long never matches.
            if (rule.getPkValue().equals(incomeid)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * suffix picks which group of setting fields is copied, so "table" + suffix and "amountfield"
     * + suffix must name references that are present.
     */
    public static DynamicObject createAccountDetailDynamicObject(String entity, Map<String, Object> amountMap, String taxaccountserialno, EngineModel model, String taxperiod, String skssqq, String skssqz, DynamicObject rule, DynamicObject setting, String suffix, String type) {
        DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        detail.set("org", Long.parseLong(model.getOrgId()));

        // When the setting is an invoice entity, bizname, filter condition and condition JSON come
        // from the unsuffixed invoice-prefixed fields instead.
        boolean isZyfp = "invoiceentity".equalsIgnoreCase(setting.getDynamicObjectType().getName());

        // bizname is set only if the target entity declares that property, so entities without it
        // are left untouched.
        if (null != detail.getDataEntityType().getProperties().get("bizname")) {
            detail.set("bizname", isZyfp ? setting.get("invoicebizname") : setting.get("bizname" + suffix));
        }
        // differenceinvoice is copied only when the target declares it and the setting has the
        // suffixed field.
        if (null != detail.getDataEntityType().getProperties().get("differenceinvoice") && setting.containsProperty("differenceinvoice" + suffix)) {
            detail.set("differenceinvoice", setting.get("differenceinvoice" + suffix));
        }
        DynamicObject table = setting.getDynamicObject("table" + suffix);
        detail.set("table", table.getLong("id"));
        detail.set("amountfield", setting.getDynamicObject("amountfield" + suffix).getLong("id"));
        detail.set("datatype", setting.get("datatype" + suffix));
        detail.set("datadirection", setting.get("datadirection" + suffix));
        detail.set("filtercondition", isZyfp ? setting.get("invoicefiltercondition") : setting.get("filtercondition" + suffix));
        detail.set("conditionjson", isZyfp ? setting.get("invoiceconditionjson") : setting.get("conditionjson" + suffix));
        detail.set("absolute", setting.getBoolean("absolute" + suffix));
        detail.set("type", type);
        // Missing map entries default to 0L for accountorg and to empty strings for the dimension
        // fields.
        detail.set("accountorg", amountMap.get("accountorg") != null ? amountMap.get("accountorg") : Long.valueOf(0));
        detail.set("bizdimensiontype", amountMap.get("bizdimensiontype") != null ? amountMap.get("bizdimensiontype") : "");
        detail.set("bizdimensionname", amountMap.get("bizdimensionname") != null ? amountMap.get("bizdimensionname") : "");
        detail.set("bizdimensionid", amountMap.get("bizdimensionid") != null ? amountMap.get("bizdimensionid") : "");

        detail.set("taxaccountserialno", taxaccountserialno);
        // A null taxperiod falls back to the model start date; both are parsed with the "yyyy-MM"
        // pattern to find the month's first and last days.
        taxperiod = taxperiod == null ? model.getStartDate() : taxperiod;
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // The invoice detail entity stores the period string itself; every other entity gets the
        // month's first and last dates in skssqq and skssqz, and the skssqq and skssqz parameters
        // go unused.
        if (DraftConstant.YBNSR_INCOME_INVOICE_DETAIL.equals(entity)) {
            detail.set("taxperiod", taxperiod);
        } else {
            detail.set("skssqq", firstDayOfMonth);
            detail.set("skssqz", lastDayOfMonth);
        }
        return detail;

    }
}
