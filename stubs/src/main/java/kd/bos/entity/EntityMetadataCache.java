// Stand-in for the host platform's EntityMetadataCache: every entity name has a schemaless type.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
