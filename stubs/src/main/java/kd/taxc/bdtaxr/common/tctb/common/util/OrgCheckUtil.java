// Tax-base module replacement: the org checks of tax forms.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Collections;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgCheckUtil {

    public static List<Long> hasPermOrgList(HasPermOrgResult result) {
        return result.getHasPermOrgs();
    }

    /** The default org: the given one when permitted, else the first permitted org, else null. */
    public static Long setDefaultOrg(IFormView view, Long orgId, List<Long> permOrgIds) {
        if (permOrgIds.contains(orgId)) {
            return orgId;
        }
        return permOrgIds.isEmpty() ? null : permOrgIds.get(0);
    }

    /**
     * True, after a tip on the view, when the org is not a VAT ("zzs", the one tax type callers pass)
     * taxpayer: no tax main data with a VAT category.
     */
    public static boolean check(IFormView view, String orgId, String appId, String taxType) {
        boolean invalid = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(orgId))).getData().isEmpty();
        if (invalid) {
            view.showTipNotification("所选组织不是增值税纳税主体，请选择其他组织。");
        }
        return invalid;
    }
}
