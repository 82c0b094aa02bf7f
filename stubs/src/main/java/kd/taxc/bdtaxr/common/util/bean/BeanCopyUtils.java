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

    /** Copies every property but the id, so the copy is saved as a new object. */
    public static void copyDynamicObjectWithoutEntityid(DynamicObject source, DynamicObject target) {
        source.getDataStorage().forEach((name, value) -> {
            if (!"id".equals(name)) {
                target.set(name, value);
            }
        });
    }
}
