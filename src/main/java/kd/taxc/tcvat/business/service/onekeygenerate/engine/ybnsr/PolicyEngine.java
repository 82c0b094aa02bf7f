/*
 * Maintains the policy-confirmation record of a general VAT taxpayer (zzsybnsr) for one
 * organization and report period. deleteData removes records that match the organization, the
 * period start, the taxpayer type and the draft purpose. runEngine builds a new record only when
 * the organization has a "zzs" tax category. It copies registration data from the category's
 * parent and takes the deduction rate from the latest earlier record. It then derives bqsfsyjzzc
 * from the previous period, stores the matching rules as JSON, saves the record and sets default
 * risk info. If no previous period is found, it returns before saving, so nothing is written.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

import org.apache.commons.collections.CollectionUtils;

public class PolicyEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel model) {
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(model.getOrgId()));
        QFilter q2 = new QFilter("reportperiod", "=", DateUtils.stringToDate(model.getStartDate()));
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        QFilter q4 = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());
        // reportperiod is matched against the start date only, the same value runEngine writes, so
        // deleting and then running replaces one period's record.
        DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(), new QFilter[]{q1, q2, q3, q4});
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        // This organization filter is reused below in the query for earlier policies.
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(model.getOrgId()));
        //获取最新的征收项目
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(model.getOrgId()), "zzs");
        // Without a zzs category nothing is built or saved.
        if(category!=null){
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());

            // registertype and codeandname are read from the category's parent object.
            DynamicObject taxMain = (DynamicObject) category.getParent();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("tcvat_policy_confirm");
            DynamicObject policy = new DynamicObject(entityType);
            policy.set("orgid", Long.parseLong(model.getOrgId()));
            //政策待确认状态设为 A 状态
            policy.set("billstatus", "A");
            policy.set("reportperiod", startDate);
            policy.set("taxplayeraptitude", "zzsybnsr");
            // declaretype is always "1" for records built here.
            policy.set("declaretype", "1");
            String draftpurpose = model.getDraftMetaDataDTO().getDraftPurpose();
            policy.set("draftpurpose", draftpurpose);
            policy.set("registertype", taxMain.get("registertype"));
            policy.set("codeandname", taxMain.get("codeandname"));
            policy.set("levytype", category.getString("levytype"));
            policy.set("deadline",TaxDeclareHelper.getDeadLine(draftpurpose,model.getOrgId(),startDate,endDate));
            //取一般纳税人查询主组织历史期间不允许抵扣比例最新的一条记录
            QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
            // The strict "<" excludes the current period; with "reportperiod desc" ordering,
            // get(0) is the most recent earlier record of the same purpose.
            QFilter q4 = new QFilter("reportperiod", "<", startDate);
            QFilter q5 = new QFilter("draftpurpose","=",draftpurpose);
            DynamicObjectCollection prePolicies = QueryServiceHelper.query("tcvat_policy_confirm", "id,deductionrate", new QFilter[]{q1, q3,q4,q5}, "reportperiod desc");
            // With no earlier record, deductionrate keeps the entity's default value.
            if(CollectionUtils.isNotEmpty(prePolicies)){
                policy.set("deductionrate", prePolicies.get(0).getString("deductionrate"));
            }
            // 上一期/月
            Date skssqq = startDate;
            // The previous period comes back as a map keyed "startDate" and "endDate"; either key
            // may be null.
            Map<String, Date> map = PeriodService.getPreTaxPeriod(draftpurpose,model.getOrgId(),skssqq);
            Date preStart = map.get("startDate");
            Date preEnd = map.get("endDate");
            // Returning here drops the record built so far, and the default risk info is not set
            // either.
            if(preStart == null || preEnd == null){
                // 上一期/月为空 不走逻辑直接返回
                return;
            }
            // The previous-period window is inclusive at both ends and limited to the same draft
            // purpose.
            QFilter preDateFilter = new QFilter("reportperiod", ">=", preStart)
                    .and(new QFilter("reportperiod","<=",preEnd))
                    .and(new QFilter("draftpurpose","=",draftpurpose));
            // 查询并保存 bqsfsyjzzc 字段默认值
            String bqsfsyjzzc = PolicyConfirmService.queryBqsfsyjzzcDefaultValue(draftpurpose, "tcvat_policy_confirm", Long.parseLong(model.getOrgId()), model.getStartDate(), model.getEndDate(),preDateFilter);
            policy.set("bqsfsyjzzc",bqsfsyjzzc);

            // rulePurpose may be null when the custom map lacks it; it is passed on unchanged.
            String rulePurpose = (String) model.getCustom().get("rulePurpose");

            Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.ALL,"ybnsr", rulePurpose);
            // Rules are stored as one JSON string, keyed by rule type, in ruledata_tag.
            String ruledata = SerializationUtils.toJsonString(rules);
            policy.set("ruledata_tag", ruledata);
            // The record is built from the tcvat_policy_confirm type but saved through the entity
            // named by the meta data's policy-confirm account.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName(), new DynamicObject[]{policy}, OperateOption.create());
            if (!saveResult.isSuccess() && saveResult.getAllErrorOrValidateInfo() != null) {
                // Null entries are dropped and the remaining messages are joined with no
                // separator. A failed save whose error info is null throws nothing and goes on to
                // the risk info.
                throw new KDBizException(saveResult.getAllErrorOrValidateInfo().stream().filter(a -> a != null).map(a -> a.getMessage()).collect(Collectors.joining()));
            }
            // 保存默认风险信息
            String orgId = model.getOrgId();
            String startD = model.getStartDate();
            String endD = model.getEndDate();
            String templatetype = (String) model.getCustom().get("templatetype");
            // Runs only after a save that threw no exception.
            new DraftService().setDefaultRiskInfoNoZlb(draftpurpose, orgId, startD, endD, templatetype);
        }
    }

}
