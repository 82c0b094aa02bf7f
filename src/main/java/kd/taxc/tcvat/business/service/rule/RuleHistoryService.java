/*
 * Fills a form data model with policy-confirmation data for one organization and period.
 * initPolicy sets the org, the dates, and the taxpayer and levy fields taken from the first VAT
 * tax-main category. initPolicyHz reads the org's declare plan and copies its summary type and
 * way. It then rebuilds the entry grid with one row per income rule of each collected member org.
 * Both methods write straight into the supplied IDataModel and save nothing.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 历史政策：按组织、期间回显政策确认信息；未保存政策确认时按汇总方案与收入规则生成
 */
public class RuleHistoryService {

    /**
     * 组织、期间及增值税税种信息(纳税人资格、征收方式)
     */
    public static void initPolicy(String orgId, Date startDate, Date endDate, IDataModel model) {
        // orgId must be a numeric string; otherwise Long.parseLong throws NumberFormatException
        // before any field is set.
        model.setValue("orgid", Long.parseLong(orgId));
        model.setValue("startdate", startDate);
        model.setValue("enddate", endDate);
        List<DynamicObject> taxcMains = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId))).getData();
        // Only the first tax-main record and its first category entry are read. If either is
        // empty, the taxpayer and levy fields keep their previous values.
        if (!taxcMains.isEmpty() && !taxcMains.get(0).getDynamicObjectCollection("categoryentryentity").isEmpty()) {
            DynamicObject category = taxcMains.get(0).getDynamicObjectCollection("categoryentryentity").get(0);
            // The stored value is the taxpayer type with "zzs" in front, e.g. a category type of
            // ybnsr becomes zzsybnsr.
            model.setValue("taxplayeraptitude", "zzs" + category.getString("taxpayertype"));
            model.setValue("levytype", category.getString("levytype"));
        }
    }

    /**
     * 汇总企业类型、汇总方式取自组织的汇总方案；每个被汇总组织的收入规则生成一行
     */
    public static void initPolicyHz(String orgId, Date startDate, Date endDate, IDataModel model) {
        DynamicObject plan = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
        // With no declare plan for the period, the model is left untouched, including its existing
        // entry rows.
        if (plan == null) {
            return;
        }
        // Looks up the summary org type and summary way by the id of the plan found above.
        DynamicObject declareTypeAndWay = QueryServiceHelper.queryOne("tctb_org_group_latest", "id,summaryorgtype,summaryway",
                new QFilter[]{new QFilter("id", "=", plan.getLong("id"))});
        model.setValue("hzqylx", declareTypeAndWay.getString("summaryorgtype"));
        model.setValue("hzfs", declareTypeAndWay.getString("summaryway"));
        // The two lists stay index-aligned: position k of suborgs is the member org that owns rule
        // k. A member with three income rules therefore adds three consecutive pairs.
        List<Long> suborgs = new ArrayList<>();
        List<DynamicObject> rules = new ArrayList<>();
        // Membership is queried with the end date formatted as text, so it is judged as of the
        // period end.
        for (DynamicObject member : OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", orgId, DateUtils.format(endDate))) {
            Long suborg = member.getLong("orgid");
            // Each member's income rules (shared and its own, fetched with ybnsr and nssb) are
            // sorted before being appended. Row order is therefore member order, then sorted rule
            // order within a member.
            List<DynamicObject> incomeRules = RuleUtils.sortIncomeRules(RuleUtils.getSharingAndOrgRules(suborg, RuleTypeEnum.INCOME, "ybnsr", "nssb").get(RuleTypeEnum.INCOME));
            for (DynamicObject rule : incomeRules) {
                suborgs.add(suborg);
                rules.add(rule);
            }
        }
        // The old entry rows are deleted inside the beginInit/endInit bracket, so rerunning
        // rebuilds the grid instead of appending duplicates.
        model.beginInit();
        model.deleteEntryData("entryentity");
        // Exactly rules.size() rows are created up front; a count of zero leaves the entry empty.
        model.batchCreateNewEntryRow("entryentity", rules.size());
        for (int rowIndex = 0; rowIndex < rules.size(); rowIndex++) {
            DynamicObject rule = rules.get(rowIndex);
            model.setValue("suborg", suborgs.get(rowIndex), rowIndex);
            model.setValue("servicedesc", rule.getString("name"), rowIndex);
            model.setValue("taxation", rule.get("taxation"), rowIndex);
            model.setValue("jzjt", rule.get("jzjt"), rowIndex);
            model.setValue("rate", rule.get("taxrate"), rowIndex);
            // belongsorg receives the same member id as suborg.
            model.setValue("belongsorg", suborgs.get(rowIndex), rowIndex);
        }
        model.endInit();
    }
}
