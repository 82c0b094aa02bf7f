// Tax-base module replacement: the orgs the current user has permission on (host_permission rows).
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

public class PermissionUtils {

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return new HasPermOrgResult(PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40").getData());
    }
}
