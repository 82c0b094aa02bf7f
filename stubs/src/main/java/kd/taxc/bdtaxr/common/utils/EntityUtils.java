// Tax-base module replacement: entity traits read from the stored objects.
package kd.taxc.bdtaxr.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityUtils {

    /** Whether the entity's ids are numbers (so when it has no objects yet). */
    public static boolean isLongPk(String entityName) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(entityName, "id", null);
        return objects.length == 0 || objects[0].getPkValue() instanceof Long;
    }
}
