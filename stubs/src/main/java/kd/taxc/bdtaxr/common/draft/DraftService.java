// Tax-base module replacement: a draft's risk info: the template's check formulas
// (FormulaService.check) that its data fails, one store row each (entity tctb_draft_risk: draftid,
// risktype "riskwarning", cellid, description); the tax risk control's results are rows of risktype
// "tctrcwarning".
package kd.taxc.bdtaxr.common.draft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;

public class DraftService {

    public static final String RISK_ENTITY = "tctb_draft_risk";

    /** The risk info of the draft with no summary-table data: the checks on empty cells. */
    public void setDefaultRiskInfoNoZlb(String draftPurpose, String orgId, String skssqq, String skssqz, String templateType) {
        calcDraftRiskInfo(orgId, skssqq, skssqz, draftPurpose, templateType, templateType, Collections.emptyMap(), null);
    }

    /** Deletes the risk info of the template's draft of the org and period. */
    public void deleteRiskInfoByQueryDraft(String orgId, String skssqq, String skssqz, String draftPurpose, String templateType) {
        DynamicObject draft = StatusUtils.queryOne(templateType, orgId, skssqq, skssqz, draftPurpose);
        if (draft != null) {
            DeleteServiceHelper.delete(RISK_ENTITY, new QFilter[]{new QFilter("draftid", "=", draft.getString("id"))});
        }
    }

    /** The risk info of the draft (of draftTemplateType) from the checks of the report template on the data. */
    public void calcDraftRiskInfo(String orgId, String skssqq, String skssqz, String draftPurpose, String draftTemplateType,
                                  String templateType, Map<String, String> dataMap, IPageCache pageCache) {
        DynamicObject draft = StatusUtils.queryOne(draftTemplateType, orgId, skssqq, skssqz, draftPurpose);
        if (draft != null) {
            calcDraftRiskInfoHasDraft(draft.getString("id"), draftPurpose, orgId, skssqq, skssqz, templateType, dataMap, pageCache);
        }
    }

    public void calcDraftRiskInfoHasDraft(String draftId, String draftPurpose, String orgId, String skssqq, String skssqz,
                                          String templateType, Map<String, String> dataMap, IPageCache pageCache) {
        if (draftId == null) {
            return;
        }
        DeleteServiceHelper.delete(RISK_ENTITY, new QFilter[]{new QFilter("draftid", "=", draftId), new QFilter("risktype", "=", "riskwarning")});
        List<DynamicObject> risks = new ArrayList<>();
        FormulaService.check(templateType, orgId, skssqq, skssqz, new LinkedHashMap<>(dataMap)).forEach((cellId, description) -> {
            DynamicObject risk = BusinessDataServiceHelper.newDynamicObject(RISK_ENTITY);
            risk.set("draftid", draftId);
            risk.set("risktype", "riskwarning");
            risk.set("cellid", cellId);
            risk.set("description", description);
            risks.add(risk);
        });
        SaveServiceHelper.save(risks.toArray(new DynamicObject[0]));
    }

    /** The draft entity of the purpose. */
    public static String getDraftTable(String draftPurpose) {
        return "sjjt".equals(draftPurpose) ? "tpo_declare_main_tsd" : "tctb_draft_main";
    }

    /** The draft's tax risk control results replaced by these (id and description each). */
    public void saveRiskItem(String draftTable, String draftId, String sbbid, String type, List<Map<String, String>> results, int version) {
        if (draftId == null) {
            return;
        }
        DeleteServiceHelper.delete(RISK_ENTITY, new QFilter[]{new QFilter("draftid", "=", draftId), new QFilter("risktype", "=", "tctrcwarning")});
        List<DynamicObject> risks = new ArrayList<>();
        for (Map<String, String> result : results) {
            DynamicObject risk = BusinessDataServiceHelper.newDynamicObject(RISK_ENTITY);
            risk.set("draftid", draftId);
            risk.set("risktype", "tctrcwarning");
            risk.set("cellid", result.get("id"));
            risk.set("description", result.get("description"));
            risks.add(risk);
        }
        SaveServiceHelper.save(risks.toArray(new DynamicObject[0]));
    }

    /** The draft's risk info by risk type, each risk as its cellid and description. */
    public Map<String, List<Map<String, String>>> queryRiskInfo(String draftId, String draftTable) {
        Map<String, List<Map<String, String>>> riskInfo = new LinkedHashMap<>();
        QueryServiceHelper.query(RISK_ENTITY, "risktype,cellid,description", new QFilter[]{new QFilter("draftid", "=", draftId)}).forEach(row -> {
            Map<String, String> risk = new LinkedHashMap<>();
            risk.put("cellid", row.getString("cellid"));
            risk.put("description", row.getString("description"));
            riskInfo.computeIfAbsent(row.getString("risktype"), key -> new ArrayList<>()).add(risk);
        });
        return riskInfo;
    }
}
