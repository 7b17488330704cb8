// Stand-in for the host platform's entity type: a name, its fields and its child entities.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityType {

    private final String name;

    private final Map<String, Object> allFields = new LinkedHashMap<>();

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getAllFields() {
        return allFields;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
