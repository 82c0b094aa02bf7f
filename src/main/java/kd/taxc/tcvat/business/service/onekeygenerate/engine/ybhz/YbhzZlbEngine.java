/*
 * Clears and regenerates the summary (ybhz) draft data of one organization and tax period. Both
 * methods choose the report template from the draft purpose in the draft meta data: "sjjt" selects
 * the sjjt template, and any other purpose uses the default template. deleteData zeroes the stored
 * jtynse amount (sjjt only), deletes the report, deletes the calculation data (nssb only) and
 * clears risk info. runEngine reads the template's formula values, which feed the tax calculation,
 * a strategy chosen from custom values, the jtynse total and the risk info, using the inherited
 * draftService.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybhz;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.AbstractZlbEngine;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

public class YbhzZlbEngine extends AbstractZlbEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel model) {
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String draftpurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        //删除之前设置为0
        String templateType = "draft_zzsybnsr_ybhz";
        String orgid = model.getOrgId();
        String skssqq = model.getStartDate();
        String skssqz = model.getEndDate();
        // Only the sjjt purpose switches to the sjjt template, so the report deleted on the next
        // call matches the one runEngine queries for that purpose.
        if("sjjt".equals(draftpurpose)){
            templateType = "draft_zzsybnsr_ybhz_sjjt";
            ZlbService.updateJtynse(draftpurpose, templateType, BigDecimal.ZERO, orgid, skssqq, skssqz);
        }
        TemplateUtils.deleteReport(Long.valueOf(model.getOrgId()), templateType, startDate, endDate, null);
        // Calculation data is deleted only for the "nssb" purpose; for "sjjt" and other purposes
        // it is kept.
        if("nssb".equals(draftpurpose)){
            YbhzZlbCalculateService.deleteData(Long.parseLong(model.getOrgId()),startDate,endDate);
        }
        // Risk info is matched by the meta data's own template type, not by the report template
        // chosen above.
        draftService.deleteRiskInfoByQueryDraft(orgid, skssqq, skssqz, draftpurpose, model.getDraftMetaDataDTO().getTemplateType());
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        String declareType = model.getDeclareType();
        String draftpurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        String zlbSbbTemplateType = "draft_zzsybnsr_ybhz";
        // Same template choice as deleteData, so the query reads the report that deleteData
        // cleared.
        if("sjjt".equals(draftpurpose)){
            zlbSbbTemplateType = "draft_zzsybnsr_ybhz_sjjt";
        }
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        // templatetype is read from the custom map without a default and may be null; it is passed
        // to the strategy, the jtynse update and the risk calculation.
        String draftTemplateType = (String) model.getCustom().get("templatetype");
        // This purpose falls back to "nssb" when the custom map lacks it. It can differ from
        // draftpurpose above, which picks the template and the sum method but not where the sum is
        // stored.
        String customDraftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        Map<String, String> dataMap = FormulaService.query(model.getPageCache(), zlbSbbTemplateType, orgId, startDate, endDate, true);
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(declareType);
        // The tax calculation runs before the strategy, and both work from the same dataMap and
        // period.
        YbhzTaxCalculateService.calculate(dataMap, orgId, startDate, endDate, templateEnum.getDraftType());

        // 分情况 后续执行器
        TcvatStrategy strategy = TcvatDraftService.getStrategy((String)model.getCustom().get("taxPayerType"), (String)model.getCustom().get("prelevyrate"));
        strategy.calculate(orgId,startDate,endDate,draftTemplateType,model.getPageCache());

        BigDecimal jtynsesum;
        // The sjjt purpose sums jtynse with the sjjt summary rule; every other purpose uses the
        // calcHzjs rule.
        if("sjjt".equals(draftpurpose)){
            jtynsesum = ZlbService.calcHzSjjtYnseSum(dataMap);
        }else {
            jtynsesum = ZlbService.calcHzjsYnseSum(dataMap);
        }
        ZlbService.updateJtynse(customDraftpurpose, draftTemplateType, jtynsesum, orgId, startDate, endDate);
        draftService.calcDraftRiskInfo(orgId,startDate,endDate,customDraftpurpose,draftTemplateType,zlbSbbTemplateType,dataMap,model.getPageCache());
    }
}
