// Tax-base module replacement: copies of DynamicObject properties.
package kd.taxc.bdtaxr.common.util.bean;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeanCopyUtils {

    /** Copies the header properties, id included, and leaves the entry collections out. */
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> property : source.getDataStorage().entrySet()) {
            if (!(property.getValue() instanceof DynamicObjectCollection)) {
                target.set(property.getKey(), property.getValue());
            }
        }
    }
}
