package kd.bos.entity;

import java.util.Map;

/**
 * Stand-in for the platform's metadata cache: the entities this library stores, by name.
 */
public class EntityMetadataCache {

    private static final Map<String, String> TABLES = Map.of("bos_svc_attachment", "t_svc_attachment");

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(TABLES.get(name));
    }
}
