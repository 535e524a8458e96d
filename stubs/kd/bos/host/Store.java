// Host stand-in: the in-memory store of the platform's records. Rows are kept per store entity (entities that are one
// table share rows), references as ids, entries as lists of rows; records are read as fresh copies and written back merged.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {

    private static Map<String, LinkedHashMap<Long, Map<String, Object>>> tables = new HashMap<>();
    private static final Map<String, Object> SETTINGS = new HashMap<>();
    private static long lastId = 100000L;

    private Store() {
    }

    /** Empties the store, the settings and the embedded database. */
    public static synchronized void reset() {
        tables = new HashMap<>();
        SETTINGS.clear();
        lastId = 100000L;
        kd.bos.db.DB.reset();
    }

    public static Object setting(String key) {
        return SETTINGS.get(key);
    }

    public static void putSetting(String key, Object value) {
        SETTINGS.put(key, value);
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    private static synchronized void seenId(long id) {
        lastId = Math.max(lastId, id);
    }

    private static LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(Metadata.store(entity), key -> new LinkedHashMap<>());
    }

    /** Stores a row given as plain values (entries as lists of maps, references as ids); returns its id. */
    @SuppressWarnings("unchecked")
    public static long insert(String entity, Map<String, Object> row) {
        DynamicObject record = toRecord(entity, row);
        save(record);
        return (Long) record.getPkValue();
    }

    /** A record of a type ("entity" or "entity.entry...") from plain values; entries may hold entries. A record of an
     *  entity holds the entity's declared defaults for the fields the values lack, as a new record does. */
    @SuppressWarnings("unchecked")
    private static DynamicObject toRecord(String type, Map<String, Object> row) {
        DynamicObject record = type.contains(".") ? new DynamicObject(type) : Records.newRecord(type);
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(entry.getKey());
                for (Map<String, Object> item : (List<Map<String, Object>>) value) {
                    rows.add(toRecord(rows.getItemType(), item));
                }
            } else {
                record.set(entry.getKey(), value);
            }
        }
        return record;
    }

    /** All rows of an entity, as records of that entity. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            records.add(fromRaw(entity, raw));
        }
        return records;
    }

    /** The row with this id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        Long key = DynamicObject.idOf(id);
        Map<String, Object> raw = key == null ? null : table(entity).get(key);
        return raw == null ? null : fromRaw(entity, raw);
    }

    /**
     * Writes a record: new records and entry rows get ids (written back into the objects). Of a record read from the store
     * only the fields changed since it was read are written, as the platform writes only the fields it loaded: stored fields
     * it did not change stay as others left them.
     */
    public static synchronized void save(DynamicObject record) {
        String entity = record.getEntityName();
        Long id = (Long) record.getPkValue();
        if (id == 0L) {
            id = nextId();
            record.getValues().put("id", id);
        } else {
            seenId(id);
            record.getValues().put("id", id);
        }
        Map<String, Object> raw = table(entity).get(id);
        if (raw == null) {
            raw = new LinkedHashMap<>();
            table(entity).put(id, raw);
        }
        Map<String, Object> values = toRaw(record);
        Map<String, Object> stored = record.getStoredValues();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (stored == null || !stored.containsKey(value.getKey()) || !Objects.equals(stored.get(value.getKey()), value.getValue())) {
                raw.put(value.getKey(), value.getValue());
            }
        }
        record.setStoredValues(copyRaw(values));
    }

    public static synchronized boolean delete(String entity, Object id) {
        Long key = DynamicObject.idOf(id);
        return key != null && table(entity).remove(key) != null;
    }

    /** The field names the stored rows of an entity hold. */
    public static synchronized Set<String> storedFields(String entity) {
        Set<String> fields = new LinkedHashSet<>();
        LinkedHashMap<Long, Map<String, Object>> table = tables.get(Metadata.store(entity));
        if (table != null) {
            for (Map<String, Object> raw : table.values()) {
                fields.addAll(raw.keySet());
            }
        }
        return fields;
    }

    /** The stored rows of an entity as plain values, for printing. */
    public static synchronized List<Map<String, Object>> dump(String entity) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            rows.add(copyRaw(raw));
        }
        return rows;
    }

    /** A copy of the whole store, to be put back by restore when a transaction fails. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, Map<String, Object>>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Long, Map<String, Object>>> table : tables.entrySet()) {
            LinkedHashMap<Long, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, Map<String, Object>> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), copyRaw(row.getValue()));
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Long, Map<String, Object>>>) snapshot;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyRaw(Map<String, Object> raw) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    rows.add(copyRaw(row));
                }
                value = rows;
            }
            copy.put(entry.getKey(), value);
        }
        return copy;
    }

    private static Map<String, Object> toRaw(DynamicObject record) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : record.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                Long id = (Long) ((DynamicObject) value).getPkValue();
                value = id == 0L ? null : id;
            } else if (value instanceof Collection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 0;
                for (Object item : (Collection<?>) value) {
                    DynamicObject row = (DynamicObject) item;
                    seq++;
                    if ((Long) row.getPkValue() == 0L) {
                        row.getValues().put("id", nextId());
                    }
                    if (row.get("seq") == null) {
                        row.getValues().put("seq", seq);
                    }
                    rows.add(toRaw(row));
                }
                value = rows;
            }
            raw.put(entry.getKey(), value);
        }
        return raw;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromRaw(String type, Map<String, Object> raw) {
        DynamicObject record = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type + "." + entry.getKey());
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    rows.add(fromRaw(rows.getItemType(), row));
                }
                value = rows;
            }
            record.getValues().put(entry.getKey(), value);
        }
        record.setStoredValues(copyRaw(raw));
        return record;
    }
}
