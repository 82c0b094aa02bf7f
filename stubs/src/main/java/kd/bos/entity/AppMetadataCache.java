// Stand-in for the host platform's AppMetadataCache. An application's menus are rows of the store
// entity host_appmenu (app, menuid, formid).
package kd.bos.entity;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        List<DynamicObject> menus = Store.find("host_appmenu", new QFilter("app", "=", appId).and("menuid", "=", menuId).toArray());
        return menus.isEmpty() ? null : new AppMenuInfo(menus.get(0).getString("formid"));
    }
}
