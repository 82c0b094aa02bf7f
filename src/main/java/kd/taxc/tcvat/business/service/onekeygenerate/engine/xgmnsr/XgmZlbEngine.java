/*
 * Computes and clears the small-scale VAT draft report for one org and period. runEngine picks the
 * template from draftpurpose and evaluates its formulas through FormulaService. For purpose sjjt
 * it then sums a payable-tax figure from the results and stores it through ZlbService, and for
 * every purpose it calculates draft risk info from the same results. deleteData reverses these
 * steps: it deletes the report for the chosen template, sets that stored figure back to zero for
 * sjjt, and deletes the risk info.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.xgmnsr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.AbstractZlbEngine;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

public class XgmZlbEngine extends AbstractZlbEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel model) {
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String draftpurpose = (String) model.getCustom().get("draftpurpose");
        // 用途为sjjt时，模板为sjjt
        String templateType = "sjjt".equals(draftpurpose) ? "draft_zzsxgmnsr_sjjt" : "draft_zzsxgmnsr";
        // Deletes the report rows of the selected template for this org within the start and end
        // dates.
        TemplateUtils.deleteReport(Long.parseLong(model.getOrgId()), templateType, startDate, endDate, null);
        String orgid = model.getOrgId();
        String skssqq = model.getStartDate();
        String skssqz = model.getEndDate();
        if ("sjjt".equals(draftpurpose)) {
            // 应纳税额置为0
            ZlbService.updateJtynse(draftpurpose, templateType, BigDecimal.ZERO, orgid, skssqq, skssqz);
        }
        // Runs for every purpose, whether or not it is sjjt.
        draftService.deleteRiskInfoByQueryDraft(orgid, skssqq, skssqz, draftpurpose, templateType);
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        // Reads the same custom key that deleteData reads through getCustom().get.
        String draftpurpose = (String) model.getCustomValue("draftpurpose");
        // 用途为sjjt时，模板为sjjt
        String templateType = "sjjt".equals(draftpurpose) ? "draft_zzsxgmnsr_sjjt" : "draft_zzsxgmnsr";
        // 取公式
        Map<String, String> resultMap = FormulaService.query(model.getPageCache(), templateType, model.getOrgId(), model.getStartDate(), model.getEndDate(), true);
        String orgid = model.getOrgId();
        String skssqq = model.getStartDate();
        String skssqz = model.getEndDate();
        if ("sjjt".equals(draftpurpose)) {
            // 按取数结果汇总应纳税额
            BigDecimal jtynsesum = ZlbService.calcXgmSjjtYnseSum(resultMap);
            // Example: if the formula results sum to 1200.00, that figure is stored, and
            // deleteData would later set it back to 0.
            ZlbService.updateJtynse(draftpurpose, templateType, jtynsesum, orgid, skssqq, skssqz);
        }
        // Must follow FormulaService.query because the risk calculation consumes resultMap;
        // templateType fills both template parameters.
        draftService.calcDraftRiskInfo(orgid, skssqq, skssqz, draftpurpose, templateType, templateType, resultMap, model.getPageCache());
    }
}
