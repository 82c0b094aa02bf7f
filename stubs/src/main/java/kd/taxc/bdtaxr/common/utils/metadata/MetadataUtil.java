// Tax-base module replacement: the org function (OrgFuncEnum number) of a data source's org field,
// as its tctb_custom_datasource row names it (orgfunc).
package kd.taxc.bdtaxr.common.utils.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataUtil {

    public static String getOrgFun(String entityName, String entityKey, String orgFieldName) {
        DynamicObject field = QueryServiceHelper.queryOne("tctb_custom_datasource", "entryentity.orgfunc as orgfunc",
                new QFilter[]{new QFilter("name", "=", entityName), new QFilter("entryentity.fieldname", "=", orgFieldName)});
        return field == null ? null : field.getString("orgfunc");
    }
}
