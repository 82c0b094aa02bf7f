/*
 * Computes apportionment records for a summary declaration from main-report cell values and the
 * member percentages stored in the period's policy confirmation (draftpurpose nssb). Most
 * calculators build new rows and call replace, which deletes that entity's org-period rows before
 * saving. calculateYzcs instead updates APPORTBILL rows already saved by calculateSkftZlb, so it
 * needs that method to have run first. calculateYZEjjgSeftZlb likewise reads rows saved by
 * calculateYZTaxApportionZlb. share does the percentage arithmetic and amount reads one cell, with
 * missing cells counting as zero.
 */
package kd.taxc.tcvat.business.service.zlb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 汇总申报附列资料：按政策确认中各成员组织的分配比例（百分数：normalgoods、jzjtgoods 为销售额，normaltax、jzjttax 为税额）
 * 分摊汇总主表的销售额（第 1 栏）与应纳税额（第 29 栏）
 */
public class YbhzZlbCalculateService {

    private static final String APPORTBILL = "tcvat_zlb_apportbill";

    private static final String YZ_APPORTION = "tcvat_zlb_yz_apportion";

    private static final String EJJG_APPORTION = "tcvat_ybhz_yz_apportion";

    private static final String ZLB = "tcvat_zlb_zzsybnsr_ybhz#";

    /**
     * Percentages are stored as whole numbers, so each product is divided by this value.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 税款分摊：每个分支机构一行，应纳税额 = 一般项目应纳税额 × normaltax% + 即征即退应纳税额 × jzjttax%
     */
    public static void calculateSkftZlb(Map<String, String> dataMap, String orgId, String startdate, String enddate, String taxPayerType) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject member : members(orgId, startdate, enddate)) {
            // Only members whose hzdeclaretype is 1 get a row here.
            if (!"1".equals(member.getString("hzdeclaretype"))) {
                continue;
            }
            DynamicObject row = newRow(APPORTBILL, orgId, startdate, enddate, member);
            // Tax comes from cell 29. Example: ybxm 10000 with normaltax 40, and jzjtxm 2000 with
            // jzjttax 50, gives (400000 + 100000) / 100 = 5000.00.
            row.set("ynse", share(dataMap, "29", member, "normaltax", "jzjttax"));
            rows.add(row);
        }
        // An empty member list still deletes the period's previous rows.
        replace(APPORTBILL, orgId, startdate, enddate, rows);
    }

    /**
     * 预征测算：分支机构的预缴税额 = 一般项目销售额 × normalgoods% + 即征即退销售额 × jzjtgoods%
     */
    public static void calculateYzcs(Map<String, String> dataMap, String orgId, String startdate, String enddate, String taxPayerType) {
        // Loads the rows saved by calculateSkftZlb for the exact period; if there are none,
        // nothing is updated.
        DynamicObject[] rows = BusinessDataServiceHelper.load(APPORTBILL, "id,suborg,ynse", filters(orgId, startdate, enddate));
        for (DynamicObject row : rows) {
            // Members are reloaded for every row. A match on assignorg id writes yzse, and a later
            // matching member would overwrite it.
            for (DynamicObject member : members(orgId, startdate, enddate)) {
                if (member.getLong("assignorg.id") == row.getLong("suborg.id")) {
                    row.set("yzse", share(dataMap, "1", member, "normalgoods", "jzjtgoods"));
                }
            }
        }
        // Rows are saved even when no member matched; such rows keep their previous yzse.
        SaveServiceHelper.save(rows);
    }

    /**
     * 增值税分摊（预征率 3）：每个成员组织一行，总机构申报类型 2，分支机构 1
     */
    public static void calculateYZTaxApportionZlb(Map<String, String> dataMap, String orgId, String startdate, String enddate, String taxPayerType) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject member : members(orgId, startdate, enddate)) {
            // Unlike calculateSkftZlb, every member gets a row whatever its hzdeclaretype.
            DynamicObject row = newRow(YZ_APPORTION, orgId, startdate, enddate, member);
            row.set("levelname", member.getString("levelname"));
            row.set("declaretype", member.getString("hzdeclaretype"));
            // Sales come from cell 1 and use both goods percentages.
            row.set("normaltaxsale", share(dataMap, "1", member, "normalgoods", "jzjtgoods"));
            // Passing null for one rate makes share count only the other column, so normal and
            // jzjt tax are rounded separately. totaltaxamount then adds the two rounded values,
            // e.g. 33.335 and 10.005 round to 33.34 and 10.01, giving a total of 43.35.
            BigDecimal normalTax = share(dataMap, "29", member, "normaltax", null);
            BigDecimal simpleTax = share(dataMap, "29", member, null, "jzjttax");
            row.set("normaltaxamount", normalTax);
            row.set("simpletaxamount", simpleTax);
            row.set("totaltaxamount", normalTax.add(simpleTax));
            rows.add(row);
        }
        replace(YZ_APPORTION, orgId, startdate, enddate, rows);
    }

    /**
     * 二级机构税额分摊：增值税分摊中二级机构（levelname 为 2）的行，记入草稿
     */
    public static void calculateYZEjjgSeftZlb(Map<String, String> dataMap, String draftId, String draftPurpose, String orgId, String startdate, String enddate, String taxPayerType) {
        List<DynamicObject> rows = new ArrayList<>();
        // Reads the rows saved by calculateYZTaxApportionZlb, so that method must run first for
        // the same period.
        for (DynamicObject apportion : BusinessDataServiceHelper.load(YZ_APPORTION, "suborg,levelname,totaltaxamount", filters(orgId, startdate, enddate))) {
            // Only rows with levelname 2 are copied.
            if ("2".equals(apportion.getString("levelname"))) {
                // No member is passed, so suborg is copied from the apportion row instead.
                DynamicObject row = newRow(EJJG_APPORTION, orgId, startdate, enddate, null);
                row.set("suborg", apportion.get("suborg"));
                row.set("totaltaxamount", apportion.get("totaltaxamount"));
                row.set("draftid", draftId);
                row.set("draftpurpose", draftPurpose);
                rows.add(row);
            }
        }
        // The delete filter ignores draftId and draftPurpose, so rows for the same org and period
        // under any draft are replaced.
        replace(EJJG_APPORTION, orgId, startdate, enddate, rows);
    }

    /**
     * 删除组织本期的附列资料
     */
    public static void deleteData(Long orgId, Date startDate, Date endDate) {
        // Takes Date values directly, whereas the other methods parse date text.
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("startdate", "=", startDate), new QFilter("enddate", "=", endDate)};
        DeleteServiceHelper.delete(APPORTBILL, filters);
        DeleteServiceHelper.delete(YZ_APPORTION, filters);
        DeleteServiceHelper.delete(EJJG_APPORTION, filters);
    }

    private static List<DynamicObject> members(String orgId, String startdate, String enddate) {
        // The confirmation must lie within the period: its start on or after startdate and its end
        // on or before enddate. loadSingle yields one confirmation or null.
        DynamicObject confirm = BusinessDataServiceHelper.loadSingle("tcvat_ybhz_policy_confirm", "hzentryentity", new QFilter[]{
                new QFilter("orgid", "=", Long.valueOf(orgId)), new QFilter("draftpurpose", "=", "nssb"),
                new QFilter("startdate", ">=", DateUtils.stringToDate(startdate)), new QFilter("enddate", "<=", DateUtils.stringToDate(enddate))});
        // With no confirmation the list is empty, so callers produce no rows.
        return confirm == null ? new ArrayList<>() : confirm.getDynamicObjectCollection("hzentryentity");
    }

    private static BigDecimal share(Map<String, String> dataMap, String ewblxh, DynamicObject member, String normalRate, String jzjtRate) {
        // A null rate name contributes zero for that column without reading the member.
        BigDecimal normal = normalRate == null ? BigDecimal.ZERO : amount(dataMap, ewblxh, "ybxm").multiply(member.getBigDecimal(normalRate));
        BigDecimal jzjt = jzjtRate == null ? BigDecimal.ZERO : amount(dataMap, ewblxh, "jzjtxm").multiply(member.getBigDecimal(jzjtRate));
        // The sum is divided by 100 to two decimals, rounding half up, e.g. 123.456 becomes 1.23.
        return normal.add(jzjt).divide(HUNDRED, 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal amount(Map<String, String> dataMap, String ewblxh, String column) {
        // The key is ZLB + row + # + column, e.g. row 29 with ybxm. A missing or empty value
        // counts as zero; non-numeric text throws NumberFormatException.
        String value = dataMap.get(ZLB + ewblxh + "#" + column);
        return value == null || value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }

    private static DynamicObject newRow(String entity, String orgId, String startdate, String enddate, DynamicObject member) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("org", Long.valueOf(orgId));
        row.set("startdate", DateUtils.stringToDate(startdate));
        row.set("enddate", DateUtils.stringToDate(enddate));
        if (member != null) {
            // suborg receives the member's assignorg object.
            row.set("suborg", member.get("assignorg"));
        }
        return row;
    }

    private static QFilter[] filters(String orgId, String startdate, String enddate) {
        return new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("startdate", "=", DateUtils.stringToDate(startdate)),
                new QFilter("enddate", "=", DateUtils.stringToDate(enddate))};
    }

    private static void replace(String entity, String orgId, String startdate, String enddate, List<DynamicObject> rows) {
        // Delete runs before save, so a rerun never accumulates rows, and an empty list simply
        // clears the period.
        DeleteServiceHelper.delete(entity, filters(orgId, startdate, enddate));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
