// Stand-in for the host platform's data service: one in-memory table per entity name, keyed by id.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new TreeMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /**
     * 查询满足全部条件的数据行副本；选择字段不作限制
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // selectFields is ignored in this stub, so every stored value of each row comes back,
        // unlike the platform's query, which loads only the listed fields.
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        synchronized (TABLES) {
            return table().values().stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .map(DynamicObject::copy)
                .toArray(DynamicObject[]::new);
        }
    }

    /**
     * 保存：id 为 0 的行及分录行取新 id，存入副本
     */
    public DynamicObject[] save(DynamicObject[] rows) {
        synchronized (TABLES) {
            for (DynamicObject row : rows) {
                assignIds(row);
                table().put(row.getLong("id"), row.copy());
            }
        }
        return rows;
    }

    public void deleteByFilter(QFilter[] filters) {
        synchronized (TABLES) {
            List<Long> ids = Arrays.stream(loadDynamicObjectArray(filters)).map(row -> row.getLong("id"))
                .collect(Collectors.toList());
            ids.forEach(table()::remove);
        }
    }

    /**
     * 全部数据表（实体名 -> 数据行），供宿主输出
     */
    public static Map<String, List<DynamicObject>> getAllTables() {
        synchronized (TABLES) {
            Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
            TABLES.forEach((name, rows) -> all.put(name,
                rows.values().stream().map(DynamicObject::copy).collect(Collectors.toList())));
            return all;
        }
    }

    public static void clearAll() {
        synchronized (TABLES) {
            TABLES.clear();
        }
    }

    private Map<Long, DynamicObject> table() {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", ID.genLongId());
        }
        row.getValues().values().stream()
            .filter(value -> value instanceof DynamicObjectCollection)
            .forEach(entries -> ((DynamicObjectCollection) entries).forEach(HRBaseServiceHelper::assignIds));
    }
}
