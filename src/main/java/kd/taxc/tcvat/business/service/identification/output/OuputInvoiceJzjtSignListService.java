/*
 * Lists the organizations the current user has permission for, using that user's id from the
 * request context.
 */
package kd.taxc.tcvat.business.service.identification.output;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

/**
 * 销项发票即征即退标签列表服务
 */
public class OuputInvoiceJzjtSignListService {

    /**
     * 当前用户有权限的组织
     */
    public List<Long> getAllPermOrgs() {
        // The permission code "40" is passed as given; the result's data list is returned
        // directly.
        return PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40").getData();
    }
}
