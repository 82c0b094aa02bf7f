// Tax-base module replacement: the orgs a user has permission on (the host_permission rows of the user).
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {

    public static TaxResult<List<Long>> getUserHasPermOrgs(long userId, String viewType) {
        List<Long> orgIds = new ArrayList<>();
        QueryServiceHelper.query("host_permission", "org", new QFilter[]{new QFilter("user", "=", userId)})
                .forEach(row -> {
                    if (row.getLong("org") != 0L && !orgIds.contains(row.getLong("org"))) {
                        orgIds.add(row.getLong("org"));
                    }
                });
        return TaxResult.ok(orgIds);
    }
}
