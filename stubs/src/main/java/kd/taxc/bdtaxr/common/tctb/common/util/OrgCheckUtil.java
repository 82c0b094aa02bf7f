// Tax-base module replacement: checks of the org a form works on.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgCheckUtil {

    /** True, after showing why, when the org has no tax main data or none of the app's tax category. */
    public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
        DynamicObject taxcMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
        if (taxcMain == null) {
            view.showErrorNotification("当前组织未维护纳税主体信息。");
            return true;
        }
        if (taxcMain.getDynamicObjectCollection("categoryentryentity").stream().noneMatch(c -> categoryCode.equals(c.getString("taxtype")))) {
            view.showErrorNotification("当前组织未维护该应用的税种信息。");
            return true;
        }
        return false;
    }
}
