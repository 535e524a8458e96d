// Host stand-in: reads the app's registration metadata (src/main/resources/metadata/<entity>.json) on demand:
// an entity's shared store, reference fields, entries, multi-select fields, known fields, operations, import plug-in and events.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class Metadata {

    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The entity's own metadata file, or an empty map when the app ships none. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> entity(String name) {
        return CACHE.computeIfAbsent(name, key -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
                return in == null ? Collections.<String, Object>emptyMap() : new ObjectMapper().readValue(in, Map.class);
            } catch (IOException e) {
                throw new IllegalStateException("bad metadata of " + key + ": " + e.getMessage(), e);
            }
        });
    }

    /** The entity whose rows this entity shares (itself unless it names a "store"). */
    public static String store(String entity) {
        Object store = entity(entity).get("store");
        return store == null ? entity : String.valueOf(store);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(String entity, String key) {
        Map<String, Object> merged = new LinkedHashMap<>();
        String store = store(entity);
        if (!store.equals(entity)) {
            Object shared = entity(store).get(key);
            if (shared instanceof Map) {
                merged.putAll((Map<String, Object>) shared);
            }
        }
        Object own = entity(entity).get(key);
        if (own instanceof Map) {
            merged.putAll((Map<String, Object>) own);
        }
        return merged;
    }

    /** The target entity of a reference field of a type ("entity" or "entity.entry"), or null when it is no reference;
     *  "@field" when a field of the same row names the target entity. */
    @SuppressWarnings("unchecked")
    public static String refTarget(String type, String field) {
        if (type == null) {
            return null;
        }
        int dot = type.indexOf('.');
        if (dot < 0) {
            Object target = section(type, "refs").get(field);
            return target == null ? null : String.valueOf(target);
        }
        String entity = type.substring(0, dot);
        String entry = type.substring(dot + 1);
        if ("fbasedataid".equals(field)) {
            Object target = section(entity, "multi").get(entry);
            if (target != null) {
                return String.valueOf(target);
            }
        }
        Object refs = section(entity, "entries").get(entry);
        Object target = refs instanceof Map ? ((Map<String, Object>) refs).get(field) : null;
        return target == null ? null : String.valueOf(target);
    }

    /** Whether the field of an entity is an entry or a multi-select field (a collection of rows); of an entry row, whether
     *  it is an entry of that entry (declared as "entry.subentry"). */
    public static boolean isCollection(String type, String field) {
        if (type != null && type.contains(".")) {
            int dot = type.indexOf('.');
            return section(type.substring(0, dot), "entries").containsKey(type.substring(dot + 1) + "." + field);
        }
        return type != null && (section(type, "entries").containsKey(field) || section(type, "multi").containsKey(field));
    }

    /** The entity's known fields: declared references, entries, multi-select and plain fields, and those its stored rows hold. */
    @SuppressWarnings("unchecked")
    public static List<String> fields(String entity) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (String key : new String[] {"refs", "entries", "multi"}) {
            addAll(fields, section(entity, key).keySet());
        }
        for (String name : new String[] {store(entity), entity}) {
            Object plain = entity(name).get("fields");
            if (plain instanceof List) {
                addAll(fields, (List<String>) plain);
            }
        }
        addAll(fields, Store.storedFields(entity));
        return fields;
    }

    private static void addAll(List<String> target, Iterable<String> names) {
        for (String name : names) {
            if (!target.contains(name)) {
                target.add(name);
            }
        }
    }

    /** The registration of an operation: effect, plug-ins and validators; null when the entity registers none. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> operation(String entity, String operationKey) {
        Object operation = section(entity, "operations").get(operationKey);
        return operation instanceof Map ? (Map<String, Object>) operation : null;
    }

    /** The import plug-in class of an entity, or null. */
    public static String importPlugin(String entity) {
        Object plugin = entity(entity).get("import");
        return plugin == null ? null : String.valueOf(plugin);
    }

    /** The subscribers of an event number "entity.event". */
    @SuppressWarnings("unchecked")
    public static List<String> subscribers(String eventNumber) {
        int dot = eventNumber.indexOf('.');
        if (dot < 0) {
            return Collections.emptyList();
        }
        Object subscribers = section(eventNumber.substring(0, dot), "events").get(eventNumber.substring(dot + 1));
        return subscribers instanceof List ? (List<String>) subscribers : Collections.<String>emptyList();
    }
}
