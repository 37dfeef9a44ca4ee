/* Stand-in of the host platform: entity metadata, read from the stand-in's data file. */
package kd.bos.entity;

import kd.bos.orm.DataStore;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return DataStore.type(entity);
    }
}
