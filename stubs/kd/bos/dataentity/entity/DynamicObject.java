// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: one record (or entry row, or query row) of an entity.
// Values are read leniently; reference fields declared in the app's metadata hold the referenced id and are resolved from
// the store when read, so paths such as supplier.number see current rows; "x_id" reads and writes the referenced id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Map<String, Object> storedValues;

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** The entity (or "entity.entry") this record belongs to; null for a query row. */
    public String getEntityName() {
        return entityName;
    }

    /** The raw values, references as ids or objects, entries as collections. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The values as last read from or written to the store (null for a record never stored); a save writes only what differs. */
    public Map<String, Object> getStoredValues() {
        return storedValues;
    }

    public void setStoredValues(Map<String, Object> storedValues) {
        this.storedValues = storedValues;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entityName, this);
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            // A path such as goods.source is read through the referenced record.
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (!values.containsKey(name) && name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (isReference(base) || values.get(base) instanceof DynamicObject) {
                return idOf(values.get(base));
            }
        }
        Object value = values.get(name);
        if (value == null && entityName != null && !values.containsKey(name) && Metadata.isCollection(entityName, name)) {
            return getDynamicObjectCollection(name);
        }
        if (value != null && !(value instanceof DynamicObject) && isReference(name)) {
            Long id = idOf(value);
            if (id == null || id == 0L) {
                return null;
            }
            String entity = Metadata.refTarget(entityName, name);
            if (entity.startsWith("@")) {
                // The target entity is named by a field of the same row (declared as "@field").
                entity = getString(entity.substring(1));
            }
            DynamicObject target = entity == null || entity.isEmpty() ? null : Store.find(entity, id);
            if (target == null) {
                target = new DynamicObject(entity);
                target.values.put("id", id);
            }
            return target;
        }
        return value;
    }

    public void set(String name, Object value) {
        if (!values.containsKey(name) && name.endsWith("_id") && isReference(name.substring(0, name.length() - 3))) {
            values.put(name.substring(0, name.length() - 3), idOf(value));
            return;
        }
        if (isReference(name) && value != null && !(value instanceof DynamicObject)) {
            values.put(name, idOf(value));
            return;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return String.valueOf(value);
    }

    public long getLong(String name) {
        Long id = idOf(get(name));
        return id == null ? 0L : id;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(String.valueOf(value).trim());
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Long id = idOf(value);
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject stub = new DynamicObject(null);
        stub.values.put("id", id);
        return stub;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName == null ? name : entityName + "." + name);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                rows.add((DynamicObject) item);
            }
        }
        values.put(name, rows);
        return rows;
    }

    /** The id, as a Long; 0 for a record not saved yet. */
    public Object getPkValue() {
        Long id = idOf(values.get("id"));
        return id == null ? Long.valueOf(0L) : id;
    }

    private boolean isReference(String name) {
        return entityName != null && Metadata.refTarget(entityName, name) != null;
    }

    /** The id a reference value stands for: the pk of an object, or the number itself. */
    public static Long idOf(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        return new BigDecimal(text).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(String.valueOf(value).trim()) || "true".equalsIgnoreCase(String.valueOf(value).trim()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return (entityName == null ? "" : entityName) + values;
    }
}
