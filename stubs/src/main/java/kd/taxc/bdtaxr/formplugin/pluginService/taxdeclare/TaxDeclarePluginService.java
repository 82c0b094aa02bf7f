// Tax-base module replacement: the form that shows a tax risk control (tctrc) result.
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class TaxDeclarePluginService {

    /** The result's form (tctrc_result) in a new tab, or null without a result id. */
    public static FormShowParameter jumpToTctrcRiskParam(String tctrcResultId) {
        if (tctrcResultId == null || tctrcResultId.isEmpty()) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_result");
        parameter.setCustomParam("id", tctrcResultId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
