/*
 * Creates the summary-filing (ybhz) VAT policy-confirmation record for a lead organisation and the
 * member orgs of its group plan. runEngine loads the plan's summary settings from
 * tctb_org_group_latest by the custom planid and passes them to initPolicyConfirm. That method
 * lists the member orgs and stores the org list and a level-name map in the model's custom values.
 * It fills the header from the plan, the VAT category and the latest earlier confirmation, then
 * deletes overlapping records of all members and saves one record with a rule row per income rule
 * per member and one summary row per member. It returns without writing anything when no org
 * change record exists, and otherwise ends by setting default risk info.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybhz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class YbhzPolicyEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel model) {
        // Removes only this org's records whose start and end dates lie inside the model's period,
        // for qualification zzsybnsr and the current draft purpose.
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(model.getOrgId()));
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        QFilter qFilter1 = new QFilter("startdate", ">=", DateUtils.stringToDate(model.getStartDate()));
        QFilter qFilter2 = new QFilter("enddate", "<=", DateUtils.stringToDate(model.getEndDate()));
        QFilter qFilter3 = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());
        DeleteServiceHelper.delete("tcvat_ybhz_policy_confirm", new QFilter[]{q1, qFilter1, qFilter2, q3, qFilter3});
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        // The custom planid must be present and parse as a long; the fields read here fill the
        // header's summary settings.
        DynamicObject declareTypeAndWay = QueryServiceHelper.queryOne("tctb_org_group_latest", "id, summaryorgtype, summaryway,prelevyrate,fixedratio, zfjgsefpfs, zjggdbl ",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(model.getCustom().get("planid").toString()))});
        initPolicyConfirm(model, DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()), model.getOrgId(), declareTypeAndWay);
    }

    /**
     * declareTypeAndWay is the plan row loaded in runEngine, and its id selects the member rows;
     * startDate and endDate bound the new record, while the previous-period lookup reads
     * model.getStartDate().
     */
    public void initPolicyConfirm(TcvatEngineModel model, Date startDate, Date endDate, String orgid, DynamicObject declareTypeAndWay) {
        String draftPurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        DynamicObject changeRecord = OrgChangeRecordUtil.loadChangeRecord(orgid, startDate, endDate);
        // Without a change record the method ends before any delete or save.
        if (null == changeRecord) {
            return;
        }
        // Each orgrow entry of the plan gives one member org with its level name, declaration and
        // issuesbb value.
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid as orgid,orgrow.levelname as levelname,orgrow.declaration as declaration,orgrow.issuesbb as issuesbb",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(declareTypeAndWay.getLong("id")))});
        // Keyed by the org id as a string; if an org appears twice, the first row wins.
        Map<String, DynamicObject> orgDyoMap = collection.stream().collect(Collectors.toMap(k -> k.getString("orgid"), v -> v,
                (k1, k2) -> k1));
        // Distinct ids in first-seen order; this order decides the seq and rowno numbering below.
        List<Long> orgidList = collection.stream().map(c -> c.getLong("orgid")).distinct().collect(Collectors.toList());
        model.addCustom("orglist", orgidList);
        Map<String, String> declareMap = collection.stream().collect(Collectors.toMap(o -> o.getString("orgid"),
                o -> o.getString("levelname"), (k1, k2) -> k1));
        model.addCustom("declaremap", declareMap);
        QFilter orgFilter = new QFilter("orgid", "=", Long.valueOf(orgid));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("tcvat_ybhz_policy_confirm");
        DynamicObject policy = new DynamicObject(entityType);
        // A running index over the rule rows of all members, starting at 0, so each rule row gets
        // a distinct rowno.
        int rowNo = 0;
        policy.set("startdate", startDate);
        policy.set("enddate", endDate);
        policy.set("orgid", orgid);
        // 启用为1
        policy.set("status", "1");
        policy.set("billstatus", "A");
        policy.set("declaretype", "2");
        policy.set("creator", RequestContext.get().getUserId());
        // 当前时间
        policy.set("createtime", new Date());
        // 汇总企业类型
        policy.set("hzqylx", declareTypeAndWay.getString("summaryorgtype"));
        // 汇总方式
        policy.set("hzfs", declareTypeAndWay.getString("summaryway"));
        policy.set("prelevyrate", declareTypeAndWay.getString("prelevyrate"));
        policy.set("fixedratio", declareTypeAndWay.getString("fixedratio"));
        policy.set("assignplan", declareTypeAndWay.getString("zfjgsefpfs"));
        // Stored as a fraction: a plan value of 25 becomes 0.2500 (four decimals, HALF_UP), and a
        // null plan value gives the default 0.2.
        BigDecimal zjggdbl = declareTypeAndWay.getBigDecimal("zjggdbl");
        policy.set("zjggdbl", zjggdbl == null ? new BigDecimal("0.2") :
                zjggdbl.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));
        // 增值税税种信息
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgid), "zzs");
        // Category fields are set only when the org has a VAT category; for example, a
        // taxpayertype of ybnsr yields zzsybnsr, the value deleteData filters on.
        if (category != null) {
            // The category is an entry row, and its parent is the tax-main record that holds
            // registertype and codeandname.
            DynamicObject taxMain = (DynamicObject) category.getParent();
            policy.set("registertype", taxMain.get("registertype"));
            // 核算主题
            policy.set("codeandname", taxMain.get("codeandname"));
            // 纳税人类型
            policy.set("taxplayeraptitude", "zzs" + category.getString("taxpayertype"));
            // 征收方式
            policy.set("levytype", category.getString("levytype"));
            policy.set("deadline", TaxDeclareHelper.getDeadLine(draftPurpose, orgid, startDate, endDate));
        }
        policy.set("draftpurpose", draftPurpose);
        // 查询该组织之前最近一期的政策确认信息
        QFilter startFilter = new QFilter("startdate", "<", startDate);
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        QFilter q5 = new QFilter("draftpurpose", "=", draftPurpose);
        // Earlier confirmations of this org with a start date before this period, the same
        // qualification and the same purpose, newest first; only the first is used for
        // carried-over values.
        DynamicObject[] prePolicyObjects = BusinessDataServiceHelper.load("tcvat_ybhz_policy_confirm",
                "deductionrate, entryentity.suborg, entryentity.ruleid, entryentity.belongsorg, hzentryentity.assignorg, hzentryentity.normalgoods, hzentryentity.jzjtgoods, hzentryentity.normaltax, hzentryentity.jzjttax", new QFilter[]{orgFilter, startFilter, q3, q5}, "startdate desc");
        DynamicObject prePolicyObject;
        // With no earlier record a blank object is used, so deductionrate reads null and the entry
        // lookups below find nothing, which leaves the defaults.
        if (null != prePolicyObjects && prePolicyObjects.length > 0) {
            prePolicyObject = prePolicyObjects[0];
        } else {
            prePolicyObject = BusinessDataServiceHelper.newDynamicObject("tcvat_ybhz_policy_confirm");
        }
        // 本期是否适用加计抵减政策
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        // The previous tax period is derived from the model's start date, and its bounds limit the
        // record used to default bqsfsyjzzc.
        Map<String, Date> map = PeriodService.preTaxPeriod(model.getOrgId(), skssqq);
        Date preStart = map.get("startDate");
        Date preEnd = map.get("endDate");
        // 上一期的期间
        QFilter preDateFilter = new QFilter("startdate", ">=", preStart).and(new QFilter("enddate", "<=", preEnd));

        String bqsfsyjzzc = PolicyConfirmService.queryBqsfsyjzzcDefaultValue(draftPurpose, "tcvat_ybhz_policy_confirm", Long.parseLong(model.getOrgId()), model.getStartDate(), model.getEndDate(), preDateFilter);
        policy.set("bqsfsyjzzc", bqsfsyjzzc);
        // 回填抵扣率
        policy.set("deductionrate", null != prePolicyObject.getString("deductionrate") ? prePolicyObject.getString("deductionrate") : "");

        // 应用政策得到的规则信息
        DynamicObjectCollection entryentity = policy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entryCollection = new DynamicObjectCollection();
        DynamicObjectCollection hzentryentity = policy.getDynamicObjectCollection("hzentryentity");
        DynamicObjectCollection hzentryCollection = new DynamicObjectCollection();

        // Existing confirmations of every member within this period and purpose are deleted before
        // the save, so a rerun replaces them; unlike deleteData, this delete does not filter on
        // qualification.
        QFilter qFilter = new QFilter("orgid", "in", orgidList);
        QFilter qFilter1 = new QFilter("startdate", ">=", startDate);
        QFilter qFilter2 = new QFilter("enddate", "<=", endDate);
        QFilter qFilter3 = new QFilter("draftpurpose", "=", draftPurpose);
        DeleteServiceHelper.delete("tcvat_ybhz_policy_confirm", new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3});
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        int i = 0;
        for (Long suborgid : orgidList) {
            // Only income rules, for scope ybnsr and the custom rulePurpose, ordered by
            // sortIncomeRules before rows are built.
            Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.INCOME, "ybnsr", rulePurpose);
            List<DynamicObject> incomeRuleList = RuleUtils.sortIncomeRules(sharingAndOrgRules.get(RuleTypeEnum.INCOME));
            // 汇总组织本身为2，其他组织为1
            String declaretype = "1";
            // Example: with lead org 100 and members [100, 200], rows for 100 get type 2 and rows
            // for 200 get 1.
            if (suborgid.compareTo(Long.valueOf(orgid)) == 0) {
                declaretype = "2";
            }

            // A member with no income rules gets no rule rows but still gets a summary row.
            if (incomeRuleList != null && incomeRuleList.size() != 0) {
                for (DynamicObject incomeRule : incomeRuleList) {
                    DynamicObject entryObject = entryentity.addNew();
                    // Finds the earlier record's row for the same member and rule id so that its
                    // belongsorg carries over; findFirst keeps encounter order even on a parallel
                    // stream.
                    Optional<DynamicObject> preBelongs = prePolicyObject.getDynamicObjectCollection("entryentity")
                            .parallelStream()
                            .filter(e -> (e.getDynamicObject("suborg").getString("id").equals(String.valueOf(suborgid)) && e.getString("ruleid").equals(incomeRule.getString("id"))))
                            .findFirst();
                    String name = incomeRule.getString("name");
                    Long ruleId = incomeRule.getLong("id");
                    entryObject.set("org", orgid);
                    entryObject.set("suborg", suborgid);
                    entryObject.set("jzjt", incomeRule.get("jzjt"));
                    entryObject.set("taxation", incomeRule.get("taxation"));
                    entryObject.set("rate", incomeRule.get("taxrate"));
                    entryObject.set("ruledeclaretype", declaretype);
                    entryObject.set("servicedesc", name);
                    entryObject.set("ruleid", ruleId);
                    DynamicObject suborgObject = BusinessDataServiceHelper.loadSingleFromCache(suborgid, "bos_org");
                    // Without a matching earlier row, belongsorg defaults to the member org
                    // itself.
                    entryObject.set("belongsorg", preBelongs.isPresent() ? preBelongs.get().getDynamicObject("belongsorg") : suborgObject);
                    // rowNo is shared across members, so two rules for the first member and one
                    // for the second are numbered 0, 1, 2.
                    entryObject.set("rowno", rowNo);
                    entryCollection.add(rowNo, entryObject);
                    rowNo++;
                }
            }

            // The earlier summary row for this member, if any, supplies the four goods and tax
            // amounts; otherwise each is 0.
            Optional<DynamicObject> preHzentry = prePolicyObject.getDynamicObjectCollection("hzentryentity")
                    .parallelStream()
                    .filter(e -> (e.getDynamicObject("assignorg").getString("id").equals(String.valueOf(suborgid))))
                    .findFirst();
            DynamicObject hzentryObject = hzentryentity.addNew();
            // seq is 1-based and follows orgidList order; i counts members, not rule rows.
            hzentryObject.set("seq", i + 1);
            hzentryObject.set("assignorg", suborgid);
            // The map was built from the same query rows as orgidList, so each member id has a row
            // here.
            DynamicObject orgRow = orgDyoMap.get(suborgid.toString());
            hzentryObject.set("levelname", orgRow.getString("levelname"));
            hzentryObject.set("hzdeclaretype", declaretype);
            hzentryObject.set("hzorg", orgid);
            hzentryObject.set("assignrowno", orgid);
            hzentryObject.set("issuesbb", orgRow.get("issuesbb"));

            hzentryObject.set("normalgoods", preHzentry.isPresent() ? preHzentry.get().getString("normalgoods") : "0");
            hzentryObject.set("jzjtgoods", preHzentry.isPresent() ? preHzentry.get().getString("jzjtgoods") : "0");
            hzentryObject.set("normaltax", preHzentry.isPresent() ? preHzentry.get().getString("normaltax") : "0");
            hzentryObject.set("jzjttax", preHzentry.isPresent() ? preHzentry.get().getString("jzjttax") : "0");

            hzentryCollection.add(i, hzentryObject);
            i++;
        }
        // A single save writes the header together with all rule and summary rows.
        OperationServiceHelper.executeOperate("save", "tcvat_ybhz_policy_confirm", new DynamicObject[]{policy},
                OperateOption.create());

        String orgId = model.getOrgId();
        String startD = model.getStartDate();
        String endD = model.getEndDate();
        String templatetype = (String) model.getCustom().get("templatetype");
        // Runs after the save, for the lead org, the period and the custom templatetype.
        new DraftService().setDefaultRiskInfoNoZlb(draftPurpose, orgId, startD, endD, templatetype);
    }
}
