// Tax-base module replacement: the licence check. No licence can be had here, so it always
// refuses (true = not authorised) and tells the view when there is one.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class LicenseCheckServiceHelper {

    public static boolean check(Object orgId, IFormView view, String appId) {
        if (view != null) {
            view.showErrorNotification(ResManager.loadKDString("当前组织没有应用许可。", "LicenseCheckServiceHelper_0", "taxc-bdtaxr-common"));
        }
        return true;
    }
}
