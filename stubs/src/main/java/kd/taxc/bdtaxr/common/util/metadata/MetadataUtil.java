// Tax-base module replacement: entity metadata. An entity has metadata when the store knows it:
// the run file's data names it (an empty list is enough) or an object of it was saved.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.LinkedHashSet;
import java.util.Set;

import host.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class MetadataUtil {

    public static MainEntityType getEntityById(String entityId) {
        if (!Store.entities().contains(entityId)) {
            throw new KDBizException("No metadata for entity " + entityId);
        }
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    /** The entity's fields, comma-separated: those its stored objects hold. */
    public static String getAllSubFieldString(String entityId) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        Store.find(entityId, null).forEach(object -> fields.addAll(object.getDataStorage().keySet()));
        return String.join(",", fields);
    }
}
