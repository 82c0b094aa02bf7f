// Tax-base module replacement: the org checks of tax forms, on the tax main data (tctb_tax_main and
// its tax categories in categoryentryentity). Its licence check always refuses.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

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

    /** The org's tax category row of this tax type, or null. */
    private static DynamicObject category(long orgId, String taxType) {
        for (DynamicObject main : TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(Collections.singletonList(orgId)).getData()) {
            for (DynamicObject row : main.getDynamicObjectCollection("categoryentryentity")) {
                if (taxType.equals(row.getString("taxtype"))) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The org's VAT (zzs) category with its taxpayertype, or null. */
    public static DynamicObject getTaxOrgNsrxx(Long orgId, Date startDate, Date endDate, String appId) {
        return category(orgId, "zzs");
    }

    /** The org's surcharge (fjsf) category with its cswhjssenable, jyffjenable and dfjyffjenable flags, or null. */
    public static DynamicObject getFJSFCategory(long orgId) {
        return category(orgId, "fjsf");
    }

    /** True (and a message) when the tax category is not enabled for the org. */
    public static boolean taxCategoryEnable(String orgId, IFormView view, String appId, String taxType, boolean showMessage) {
        boolean notEnabled = category(Long.parseLong(orgId), taxType) == null;
        if (notEnabled && showMessage && view != null) {
            view.showErrorNotification(ResManager.loadKDString("当前组织未启用该税种。", "OrgCheckUtil_0", "taxc-bdtaxr-common"));
        }
        return notEnabled;
    }

    /** The org check with its licence check; the licence check always refuses (true = failed). */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String taxType) {
        return LicenseCheckServiceHelper.check(orgId, view, appId) || taxCategoryEnable(orgId, view, appId, taxType, true);
    }
}
