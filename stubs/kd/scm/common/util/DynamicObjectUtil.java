// Stand-in for the maker's library kd.scm.common.util.DynamicObjectUtil: select lists built from an entity's known fields, and the property names of a record.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class DynamicObjectUtil {

    /**
     * The head fields of the entity as a comma list: every known field (Metadata.fields) except entries.
     * For a query (isQuery) multi-select fields are left out too, as a query cannot select a collection;
     * for a load they stay.
     */
    public static String getSelectfields(String entityName, boolean isQuery) {
        Set<String> entries = entryNames(entityName);
        Set<String> multi = keys(entityName, "multi");
        Set<String> fields = new LinkedHashSet<>();
        for (String field : Metadata.fields(entityName)) {
            if (!entries.contains(field) && !(isQuery && multi.contains(field))) {
                fields.add(field);
            }
        }
        return String.join(",", fields);
    }

    /**
     * The given select list widened by the fields of one entry: "entry.id", "entry.seq", the entry's declared
     * references and every field its stored rows hold, each as "entry.field". For a load (not isQuery) the
     * bare entry name comes first, so the rows themselves are loaded. Items already in the list are not repeated.
     */
    public static String getEntrySelectfields(String selectFields, String entityName, String entryName, boolean isQuery) {
        Set<String> fields = new LinkedHashSet<>();
        if (selectFields != null) {
            for (String item : selectFields.split(",")) {
                if (!item.trim().isEmpty()) {
                    fields.add(item.trim());
                }
            }
        }
        if (!isQuery) {
            fields.add(entryName);
        }
        for (String field : entryFields(entityName, entryName)) {
            fields.add(entryName + "." + field);
        }
        return String.join(",", fields);
    }

    /**
     * The property names of a record, keyed "allProList": those its type declares and those it holds,
     * without "id" and "seq". An entry row's type ("entity.entry") declares the fields of its entry.
     */
    public static Map<String, List<String>> getDifferDynamicProperties(DynamicObject dynamicObject) {
        List<String> all = new ArrayList<>();
        List<String> names = new ArrayList<>(dynamicObject.getDataEntityType().getProperties());
        String type = dynamicObject.getEntityName();
        if (type != null && type.contains(".")) {
            names.addAll(entryFields(type.substring(0, type.indexOf('.')), type.substring(type.indexOf('.') + 1)));
        }
        for (String name : names) {
            if (!"id".equals(name) && !"seq".equals(name) && !all.contains(name)) {
                all.add(name);
            }
        }
        Map<String, List<String>> properties = new HashMap<>(2);
        properties.put("allProList", all);
        return properties;
    }

    /** The fields of an entry: id, seq, declared references, and the keys its stored rows hold. */
    @SuppressWarnings("unchecked")
    private static Set<String> entryFields(String entityName, String entryName) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.add("seq");
        for (String name : new String[] {Metadata.store(entityName), entityName}) {
            Object entries = Metadata.entity(name).get("entries");
            Object refs = entries instanceof Map ? ((Map<String, Object>) entries).get(entryName) : null;
            if (refs instanceof Map) {
                fields.addAll(((Map<String, Object>) refs).keySet());
            }
        }
        for (Map<String, Object> row : Store.dump(entityName)) {
            Object rows = row.get(entryName);
            if (rows instanceof List) {
                for (Object item : (List<?>) rows) {
                    if (item instanceof Map) {
                        fields.addAll(((Map<String, Object>) item).keySet());
                    }
                }
            }
        }
        return fields;
    }

    /** The entries of an entity: declared ones and list-valued stored fields that are not multi-select fields. */
    private static Set<String> entryNames(String entityName) {
        Set<String> entries = keys(entityName, "entries");
        Set<String> multi = keys(entityName, "multi");
        for (Map<String, Object> row : Store.dump(entityName)) {
            for (Map.Entry<String, Object> field : row.entrySet()) {
                if (field.getValue() instanceof List && !multi.contains(field.getKey())) {
                    entries.add(field.getKey());
                }
            }
        }
        return entries;
    }

    /** The keys of a metadata section ("entries", "multi") of the entity and of the entity whose rows it shares. */
    @SuppressWarnings("unchecked")
    private static Set<String> keys(String entityName, String section) {
        Set<String> keys = new LinkedHashSet<>();
        for (String name : new String[] {Metadata.store(entityName), entityName}) {
            Object value = Metadata.entity(name).get(section);
            if (value instanceof Map) {
                keys.addAll(((Map<String, Object>) value).keySet());
            }
        }
        return keys;
    }
}
