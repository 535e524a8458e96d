// Host stand-in: turns plain values (an imported bill, a scenario's record) into a record of an entity. A reference given
// as a map is looked up by "id", else by "number" (an import names base data by number, bills by "billno"), else by
// "name"; a plain value is an id.
// Entries and multi-select fields are lists of maps (or, for multi-select, of ids).
package kd.bos.host;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Records {

    private Records() {
    }

    /** A new record of an entity, holding the default values its metadata declares ("defaults"). */
    @SuppressWarnings("unchecked")
    public static DynamicObject newRecord(String entity) {
        DynamicObject record = new DynamicObject(entity);
        Object defaults = Metadata.entity(Metadata.store(entity)).get("defaults");
        if (defaults instanceof Map) {
            for (Map.Entry<String, Object> value : ((Map<String, Object>) defaults).entrySet()) {
                record.set(value.getKey(), value.getValue());
            }
        }
        return record;
    }

    /** A new record from an imported bill; a blank cell (null or "") sets nothing, so its field keeps its default; an unknown
     * referenced number is an IllegalArgumentException. */
    public static DynamicObject fromImport(String entity, Map<String, Object> data) {
        DynamicObject record = newRecord(entity);
        fill(record, data, true);
        return record;
    }

    /** The stored record with the map's "id" with the map's fields applied, or a new record from the map. */
    public static DynamicObject fromScenario(String entity, Map<String, Object> data) {
        DynamicObject record = data.get("id") == null ? null : Store.find(entity, data.get("id"));
        if (record == null) {
            record = newRecord(entity);
        }
        fill(record, data, false);
        return record;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject record, Map<String, Object> data, boolean skipBlank) {
        String type = record.getEntityName();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            if (skipBlank && (value == null || "".equals(value))) {
                continue;
            }
            if (value instanceof List && type != null && Metadata.isCollection(type, field)) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field);
                rows.clear();
                for (Object item : (List<Object>) value) {
                    DynamicObject row = rows.addNew();
                    if (item instanceof Map) {
                        fill(row, (Map<String, Object>) item, skipBlank);
                    } else {
                        row.set("fbasedataid", reference(row.getEntityName(), "fbasedataid", item));
                    }
                }
            } else {
                record.set(field, reference(type, field, value));
            }
        }
    }

    /** The value to set: for a reference given as a map, the id of the record it names. */
    @SuppressWarnings("unchecked")
    private static Object reference(String type, String field, Object value) {
        String target = Metadata.refTarget(type, field);
        if (target == null || !(value instanceof Map)) {
            return value;
        }
        Map<String, Object> key = (Map<String, Object>) value;
        if (key.get("id") != null) {
            return DynamicObject.idOf(key.get("id"));
        }
        String keyField = key.containsKey("number") ? "number" : key.containsKey("billno") ? "billno" : key.containsKey("name") ? "name" : "number";
        Object number = key.get(keyField);
        DynamicObject found = QueryServiceHelper.queryOne(target, "id", new QFilter[] {new QFilter(keyField, "=", number)});
        if (found == null) {
            throw new IllegalArgumentException("“" + field + "”的值“" + number + "”不存在。");
        }
        return found.getLong("id");
    }
}
