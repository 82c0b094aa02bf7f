/*
 * Clears and recomputes the general-taxpayer report's jtynse total and risk info for one
 * organization and period. Both methods resolve the draft meta data from the custom draftpurpose
 * (default "nssb") and taxpayertype (default "zzsybnsr"). deleteData deletes the report for that
 * template, zeroes jtynse for sjjt and deletes risk info. runEngine reads the template's formula
 * values, sums jtynse from them and stores the sum under the custom templatetype before
 * recomputing risk info.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.AbstractZlbEngine;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

public class ZlbEngine extends AbstractZlbEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel model) {
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData((String) model.getCustom().getOrDefault("draftpurpose", "nssb"), (String) model.getCustom().getOrDefault("taxpayertype", "zzsybnsr"));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // The report is deleted using the template type of the meta data resolved from the custom
        // map.
        TemplateUtils.deleteReport(Long.valueOf(model.getOrgId()), metaData.getTemplateType(), startDate, endDate, null);

        // As in runEngine, an absent purpose is nssb, so the jtynse reset is skipped and the
        // nssb risk info is deleted.
        String draftpurpose = (String)model.getCustom().getOrDefault("draftpurpose", "nssb");
        String orgid = model.getOrgId();
        String skssqq = model.getStartDate();
        String skssqz = model.getEndDate();
        if("sjjt".equals(draftpurpose)){
            ZlbService.updateJtynse(draftpurpose, metaData.getTemplateType(), BigDecimal.ZERO, orgid, skssqq, skssqz);
        }
        // Risk info is matched by the model's own meta data template, which can differ from the
        // metaData resolved above.
        draftService.deleteRiskInfoByQueryDraft(orgid, skssqq, skssqz, draftpurpose, model.getDraftMetaDataDTO().getTemplateType());
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        String draftpurpose = (String)model.getCustom().getOrDefault("draftpurpose", "nssb");
        String orgid = model.getOrgId();
        String skssqq = model.getStartDate();
        String skssqz = model.getEndDate();
        // templatetype has no default and may be null; it is used both as the draft template and
        // as the report template in the risk calculation.
        String templatetype = (String) model.getCustomValue("templatetype");

        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData((String) model.getCustom().getOrDefault("draftpurpose", "nssb"), (String) model.getCustom().getOrDefault("taxpayertype", "zzsybnsr"));
        // Formula values come from the same template that deleteData removes.
        Map<String, String> resultMap = FormulaService.query(model.getPageCache(), metaData.getTemplateType(), model.getOrgId(), model.getStartDate(), model.getEndDate(), true);

        // The ybnsr sjjt sum is used whatever the purpose; for example, nssb values are summed by
        // the same rule.
        BigDecimal jtynsesum = ZlbService.calcYbnsrSjjtYnseSum(resultMap);
        ZlbService.updateJtynse(draftpurpose, templatetype, jtynsesum, orgid, skssqq, skssqz);
        draftService.calcDraftRiskInfo(orgid, skssqq, skssqz, draftpurpose, templatetype, templatetype, resultMap, model.getPageCache());
    }
}
