/*
 * Creates and removes the small-scale VAT policy-confirmation record (tcvat_xgm_policy_confirm)
 * for one organisation and reporting period. deleteData removes records that match the org, the
 * period start date, qualification zzsxgmnsr and the model's custom draftpurpose. runEngine reads
 * the org's VAT tax-main data and fills a new record from it, from the model's dates and custom
 * values, and from the org's rules stored as JSON. It saves the record through the save operation
 * and then has DraftService set default risk info for the draft. When the tax-main query returns
 * no rows, runEngine writes nothing.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.xgmnsr;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class XgmPolicyEngine implements IEngine<TcvatEngineModel> {

    private static final String POLICY_CONFIRM_PAGE = "tcvat_xgm_policy_confirm";

    @Override
    public void deleteData(TcvatEngineModel model) {
        // The org id is a numeric string, and Long.parseLong throws NumberFormatException on
        // anything else.
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(model.getOrgId()));
        // Only the period start is matched; runEngine stores that same start date in reportperiod.
        QFilter q2 = new QFilter("reportperiod", "=", DateUtils.stringToDate(model.getStartDate()));
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsxgmnsr");
        QFilter q4 = new QFilter("draftpurpose", "=", model.getCustom().get("draftpurpose"));
        DeleteServiceHelper.delete(POLICY_CONFIRM_PAGE, new QFilter[]{q1, q2, q3, q4});
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        String draftPurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        // Queries VAT tax-main data for a single org; only the first row returned is used below.
        List<DynamicObject> data = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(model.getOrgId()))).getData();
        if (EmptyCheckUtils.isNotEmpty(data)) {
            DynamicObject taxMain = data.get(0);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(POLICY_CONFIRM_PAGE);
            DynamicObject policy = new DynamicObject(entityType);
            // orgid holds the loaded bos_org object rather than the raw id.
            DynamicObject suborgObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(model.getOrgId()), "bos_org");
            policy.set("orgid", suborgObject);
            // Status A and declare type 1 are fixed for every record this engine creates.
            policy.set("billstatus", "A");
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            policy.set("reportperiod", startDate);
            policy.set("taxplayeraptitude", model.getCustom().get("taxPayerType"));
            policy.set("declaretype", "1");
            policy.set("draftpurpose", draftPurpose);
            policy.set("registertype", taxMain.get("registertype"));
            policy.set("codeandname", taxMain.get("codeandname"));
            // levytype and deadline are set only when the tax main has at least one category
            // entry, and the first entry supplies the levy type.
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isNotEmpty(categoryentryentity)) {
                DynamicObject category = categoryentryentity.get(0);
                policy.set("levytype", category.getString("levytype"));
                policy.set("deadline", TaxDeclareHelper.getDeadLine(draftPurpose, model.getOrgId(), startDate, endDate));
            }
            String rulePurpose = (String) model.getCustom().get("rulePurpose");
            // Rules of every type for scope xgmnsr and the custom rulePurpose are fetched for the
            // org and serialized to JSON, so the record carries the rule set as it stood at this
            // run.
            Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.ALL, "xgmnsr", rulePurpose);
            String ruledata = SerializationUtils.toJsonString(rules);
            policy.set("ruledata_tag", ruledata);
            // Saved through the entity's save operation rather than by a direct write.
            OperationServiceHelper.executeOperate("save", POLICY_CONFIRM_PAGE, new DynamicObject[]{policy}, OperateOption.create());
            String orgId = model.getOrgId();
            String startD = model.getStartDate();
            String endD = model.getEndDate();
            String templatetype = (String) model.getCustom().get("templatetype");
            // Runs after the save, for the same purpose, org and period and for the custom
            // templatetype.
            new DraftService().setDefaultRiskInfoNoZlb(draftPurpose, orgId, startD, endD, templatetype);
        }
    }
}
