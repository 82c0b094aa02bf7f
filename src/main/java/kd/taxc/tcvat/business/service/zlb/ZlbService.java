/*
 * Static helpers for VAT return data. They add up cell values from a string map keyed
 * table#row#column, and sum one row's amount column of a summary return found for an org and
 * period. They also update draft records for the sjjt and nssb purposes, and total MDTS rule
 * results by mdtype across orgs and periods. The helpers share no mutable state, since the only
 * fields are constant entity names. fetchMdtsYtse does change the org id held in the EngineModel
 * it receives, once for each org it processes.
 */
package kd.taxc.tcvat.business.service.zlb;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.TsdStatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 增值税综合征管申报相关均在使用
 */
public class ZlbService {

    /**
     * Page key handed to every NewRuleSettingTask. It holds the same string as
     * DraftConstant.YBNSR_INCOME_DETAIL and XGMNSR_ACCOUNTING_DETAIL, but it is a separate field,
     * so changing one does not change the others.
     */
    private static final String PAGE_ACCOUNTING_DETAIL = "tcvat_accdetail_income";//销售额明细台账

    /**
     * Entity loaded by updateJtynse when the purpose is nssb; the sjjt branch loads its draft
     * through TsdStatusUtils instead.
     */
    public static final String ENTITY = "tctb_draft_main";


    /**
     * Looks up each key in turn, converts the string with BigDecimalUtil.toBigDecimal and adds it
     * to the running total. With no keys the loop never runs and ZERO comes back. The calc*Sum
     * methods below are fixed key lists fed into this method.
     */
    public static BigDecimal calcTotalAmount(Map<String, String> dataResult, String... keys) {
        BigDecimal result = BigDecimal.ZERO;
        for (String key : keys) {
            BigDecimal decimal = BigDecimalUtil.toBigDecimal(dataResult.get(key));
            result = BigDecimalUtil.addObject(result, decimal);
        }
        return result;
    }

    /**
     * 一般纳税人精细表实际缴纳增值税合计（34、42、50、58 行）
     */
    public static BigDecimal calcYbnsrSjjtYnseSum(Map<String, String> dataResult) {
        // Row 34 contributes both its ybxm and jzjtxm columns, while rows 42, 50 and 58 contribute
        // only ybxm, giving five cells in all.
        return calcTotalAmount(dataResult,
                "tcvat_zlb_ybnsr#34#ybxm",
                "tcvat_zlb_ybnsr#34#jzjtxm",
                "tcvat_zlb_ybnsr#42#ybxm",
                "tcvat_zlb_ybnsr#50#ybxm",
                "tcvat_zlb_ybnsr#58#ybxm");
    }

    /**
     * 汇总申报 实际缴纳增值税合计（34、45、53、61 行）
     */
    public static BigDecimal calcHzSjjtYnseSum(Map<String, String> dataResult) {
        // Same shape as the ybnsr sum, but this summary table uses rows 45, 53 and 61, so the two
        // key lists are not interchangeable.
        return calcTotalAmount(dataResult,
                "tcvat_zlb_zzsybnsr_ybhz#34#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#34#jzjtxm",
                "tcvat_zlb_zzsybnsr_ybhz#45#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#53#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#61#ybxm");
    }
    /**
     * 汇总申报 第 31 行应纳税额合计
     */
    public static BigDecimal calcHzjsYnseSum(Map<String, String> dataResult) {
        // Only row 31 is read, adding ybxm and jzjtxm, so cells holding 100 and 20 give 120.
        return calcTotalAmount(dataResult,
                "tcvat_zlb_zzsybnsr_ybhz#31#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm");
    }


    /**
     * 小规模申报精细表实际缴纳增值税合计汇总
     */
    public static BigDecimal calcXgmSjjtYnseSum(Map<String, String> dataResult) {
        // Only the hj column is read from each of the four rows.
        return calcTotalAmount(dataResult,
                "tcvat_zlb_xgmnsr#10#hj",
                "tcvat_zlb_xgmnsr#17#hj",
                "tcvat_zlb_xgmnsr#24#hj",
                "tcvat_zlb_xgmnsr#31#hj");
    }


    /**
     * 查询汇总申报表中指定行的金额字段合计
     *
     * @param orgId      组织id
     * @param skssqq     所属期起
     * @param skssqz     所属期止
     * @param templateType  模板类型
     * @param ewblxh     行序号
     * @param amountName 金额字段名
     */
    public static BigDecimal queryHzZlbAmount(String orgId, String skssqq, String skssqz, String templateType, String ewblxh, String amountName) {

        // Finds the declaration for this org, template type and period. When none exists, no row
        // query runs and ZERO is returned.
        DynamicObject zlb = YbnsrService.queryYbnsr(orgId, templateType, skssqq, skssqz, 0, null);
        if (zlb != null) {
            // This id links to the row table through sbbid. Every row matching the id and ewblxh
            // has amountName summed, and when no rows match, orElse yields ZERO.
            String zlbId = zlb.getString("id");
            //查询申报表对应行
            DynamicObjectCollection query = QueryServiceHelper.query("tcvat_zlb_zzsybnsr_ybhz", amountName,
                    new QFilter[]{
                            new QFilter("sbbid", "=", zlbId),
                            new QFilter("ewblxh", "=", ewblxh),
                    });
            //累加金额
            return query.stream().map(o -> o.getBigDecimal(amountName)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        return BigDecimal.ZERO;
    }


    /**
     * 更新草稿的应纳税额合计及计提方案
     */
    public static void updateJtynse(String draftpurpose, String templatetype, BigDecimal jtynsesum, String orgid, String skssqq, String skssqz) {
        // Nothing is saved when no draft matches or when the purpose is neither sjjt nor nssb.
        // Only the sjjt branch writes jtynsesum; the nssb branch ignores that argument and just
        // refreshes the accrual plan id before saving.
        DynamicObject draftObject = StatusUtils.queryOne(templatetype, orgid, skssqq, skssqz, draftpurpose);
        if (DraftConstant.DRAFT_PURPOSE_SJJT.equals(draftpurpose) && draftObject != null) {
            // The queried draft supplies only its id; the object that is changed and saved is
            // loaded afresh here.
            DynamicObject jtDraftObj = TsdStatusUtils.loadSingle(draftObject.get("id"));
            jtDraftObj.set("jtynsesum", jtynsesum);
            DeclareServiceHelper.setAccrualPlanId(orgid,skssqq,skssqz,draftpurpose,jtDraftObj);
            SaveServiceHelper.save(new DynamicObject[]{jtDraftObj});
        }
        if (DraftConstant.DRAFT_PURPOSE_NSSB.equals(draftpurpose) && draftObject != null){
            String id = draftObject.getString("id");
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ENTITY);
            DeclareServiceHelper.setAccrualPlanId(orgid,skssqq,skssqz,draftpurpose,object);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

    /**
     * 按免抵退类型汇总免抵退税额
     */
    public static Map<String, BigDecimal> fetchMdtsYtse(String[] mdType,EngineModel engineModel) throws Exception {
        // Keys are the mdtype values of matching rules and values are their summed amounts. A null
        // or empty mdType returns this empty map before any rule runs.
        Map<String,BigDecimal> result = new HashMap<>(16);
        if (mdType == null || mdType.length == 0)
            return result;

        // One serial number is shared by every task started in this call.
        String serialno = UUID.randomUUID();
        String orgId = engineModel.getOrgId();
        Object hzsbOrgList = engineModel.getCustom().get("hzsbOrgList");
        // The org list comes from the first source present: custom hzsbOrgList, then custom
        // orglist, else the model's own org wrapped as a JSON array. For example, org 100 gives
        // "[100]", which parses to [100].
        String orglistStr;
        if (hzsbOrgList!=null){
            orglistStr = hzsbOrgList.toString();
        }else if (engineModel.getCustom().get("orglist")!=null){
            orglistStr = engineModel.getCustom().get("orglist").toString();
        }else {
            orglistStr = "[" + orgId + "]";
        }
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        // Duplicates are dropped so that an org listed twice is not summed twice.
        orglist = orglist.stream().distinct().collect(Collectors.toList());
        String startDate = engineModel.getStartDate();
        String endDate = engineModel.getEndDate();
        // Each matching rule runs once per period in this list, so a multi-period range adds the
        // amounts of all its periods.
        List<String> periodList = PeriodService.getPeriodList(DateUtils.stringToDate2(startDate), DateUtils.stringToDate2(endDate));
        // 按组织、期间执行免抵退规则并累加金额
        for (Long org : orglist) {
            // Defaults to nssb unless the custom draftpurpose entry is not blank.
            String rulePurpose = DraftConstant.DRAFT_PURPOSE_NSSB;
            if (StringUtils.isNotBlank(engineModel.getCustom().get("draftpurpose"))){
                rulePurpose = (String)engineModel.getCustom().get("draftpurpose");
            }
            // Rules for this org come from RuleUtils under the MDTS type, ybnsr and the chosen
            // purpose. The raw cast assumes the map value is a list of DynamicObject.
            List<DynamicObject> mdtsRules = (List) RuleUtils.getSharingAndOrgRules(org, RuleTypeEnum.MDTS, "ybnsr",rulePurpose)
                    .get(RuleTypeEnum.MDTS);
            for (String period : periodList) {
                for (DynamicObject rule : mdtsRules) {
                    String type = rule.getString("mdtype");
                    // Rules whose mdtype is not among the requested types are skipped without
                    // starting a task.
                    if (isExist(mdType,type)){
                        // The shared engineModel is pointed at the current org before the task is
                        // built. It is not restored afterwards, so the caller's model ends up
                        // holding the last org processed.
                        engineModel.setOrgId(org.toString());
                        NewRuleSettingTask mdtsTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, engineModel,
                                rule.getDynamicObjectCollection("entryentity"), serialno, PAGE_ACCOUNTING_DETAIL, "", "", "amount",period);
                        List<Future<Object>> mdtsFuture = ThreadPoolsService.getInstance().submitReturnFuture(mdtsTask);
                        List<DynamicObject> mdtsList = EngineTask.getFutureList(mdtsFuture);
                        // Keeps a running total per mdtype across orgs, periods and rules, so a
                        // type yielding 5 in one period and 3 in the next ends at 8.
                        BigDecimal rs = (result.get(type) == null) ? BigDecimal.ZERO : result.get(type);
                        rs = rs.add(IncomeUtils.getInvoiceTotalAmount(mdtsList, "amount"));
                        result.put(type, rs);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Performs a linear scan with equals. A null type never matches, and mdType elements must be
     * non-null or equals throws.
     */
    private static boolean isExist(String[] mdType,String type) {
        if (mdType == null || mdType.length == 0)
            return false;

        for (String s : mdType) {
            if (s.equals(type)) {
                return true;
            }
        }
        return false;
    }

}
