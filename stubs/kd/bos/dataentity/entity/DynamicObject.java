// Stand-in for the host platform's DynamicObject: an entity name and an ordered map of values.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;

public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public EntityType getDataEntityType() {
        // Each call builds a new type with no fields or child entities in this stub, unlike the
        // platform, whose data entity type describes the entity's properties.
        return new EntityType(entityName);
    }

    /**
     * 按路径取值：a.b 逐级取引用，引用可为对象或仅为 id；x_id 取引用 x 的 id
     */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        if (path.endsWith("_id")) {
            return get(path.substring(0, path.length() - 3) + ".id");
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object ref = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        return ref != null && "id".equals(rest) ? ref : null;
    }

    /**
     * 设值；x_id 设置引用 x 的 id
     */
    public void set(String key, Object value) {
        if (key.endsWith("_id") && !values.containsKey(key)) {
            values.put(key.substring(0, key.length() - 3), value);
            return;
        }
        values.put(key, value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public long getLong(String path) {
        Object value = idOf(get(path));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(idOf(value));
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value instanceof Date ? (Date) value : null;
    }

    /**
     * 取引用对象；仅存 id 的引用返回只含 id 的对象
     */
    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value == null) {
            return null;
        }
        DynamicObject ref = new DynamicObject(path);
        ref.set("id", value);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(key);
        values.put(key, collection);
        return collection;
    }

    /**
     * 值表（有序），供宿主读写与复制
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * 深复制：引用对象与分录一并复制
     */
    public DynamicObject copy() {
        DynamicObject target = new DynamicObject(entityName);
        values.forEach((key, value) -> target.values.put(key, copyValue(value)));
        return target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection collection = new DynamicObjectCollection(source.getName());
            source.forEach(row -> collection.add(row.copy()));
            return collection;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }
}
