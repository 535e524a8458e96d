// Host stand-in: runs the platform's queries on the store. Select lists are "path [alias]" comma lists; a path into an
// entry gives one row per entry row, and conditions on that entry hold on the same row; a bare reference gives its id.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryEngine {

    private QueryEngine() {
    }

    /** Flat rows keyed by alias (or path), filtered, ordered ("f1 desc, f2") and cut to top (top <= 0: all). */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = columns(selectFields);
        List<String[]> orders = orders(orderBy);
        List<String> paths = new ArrayList<>();
        for (String[] column : columns) {
            paths.add(column[0]);
        }
        for (String[] order : orders) {
            paths.add(order[0]);
        }
        collectPaths(filters, paths);
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject root : Store.loadAll(entity)) {
            for (Map<String, DynamicObject> binding : bindings(root, paths)) {
                if (test(root, binding, filters)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String[] column : columns) {
                        row.put(column[1], resolve(root, binding, column[0]));
                    }
                    Object[] keys = new Object[orders.size()];
                    for (int i = 0; i < keys.length; i++) {
                        keys[i] = resolve(root, binding, orders.get(i)[0]);
                    }
                    matches.add(new Object[] {row, keys});
                }
            }
        }
        if (!orders.isEmpty()) {
            matches.sort(new Comparator<Object[]>() {
                public int compare(Object[] a, Object[] b) {
                    for (int i = 0; i < orders.size(); i++) {
                        int result = compareValues(((Object[]) a[1])[i], ((Object[]) b[1])[i]);
                        if (result != 0) {
                            return "desc".equalsIgnoreCase(orders.get(i)[1]) ? -result : result;
                        }
                    }
                    return 0;
                }
            });
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] match : matches) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) match[0];
            rows.add(row);
        }
        return rows;
    }

    /** The records of an entity for which some binding of their entry rows meets the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        collectPaths(filters, paths);
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject root : Store.loadAll(entity)) {
            for (Map<String, DynamicObject> binding : bindings(root, paths)) {
                if (test(root, binding, filters)) {
                    records.add(root);
                    break;
                }
            }
        }
        return records;
    }

    private static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        if (selectFields == null) {
            return columns;
        }
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            columns.add(new String[] {words[0], words[words.length - 1]});
        }
        return columns;
    }

    private static List<String[]> orders(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy == null) {
            return orders;
        }
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                orders.add(new String[] {words[0], words.length > 1 ? words[1] : "asc"});
            }
        }
        return orders;
    }

    private static void collectPaths(QFilter[] filters, List<String> paths) {
        if (filters == null) {
            return;
        }
        for (QFilter filter : filters) {
            if (filter != null) {
                paths.add(filter.getProperty());
                for (Object[] link : filter.getChain()) {
                    collectPaths(new QFilter[] {(QFilter) link[1]}, paths);
                }
            }
        }
    }

    /** Every way of choosing one row of each entry the paths pass through (an empty entry binds to no row). */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject root, List<String> paths) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<String, DynamicObject>());
        for (String path : paths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : bindings) {
                bind(root, path.split("\\."), 0, "", binding, next);
            }
            bindings = next;
        }
        return bindings;
    }

    private static void bind(DynamicObject current, String[] segments, int index, String prefix,
                             Map<String, DynamicObject> binding, List<Map<String, DynamicObject>> out) {
        if (current == null || index >= segments.length) {
            out.add(binding);
            return;
        }
        String path = prefix.isEmpty() ? segments[index] : prefix + "." + segments[index];
        Object value = current.get(segments[index]);
        if (value instanceof DynamicObjectCollection) {
            if (binding.containsKey(path)) {
                bind(binding.get(path), segments, index + 1, path, binding, out);
                return;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.isEmpty()) {
                Map<String, DynamicObject> bound = new HashMap<>(binding);
                bound.put(path, null);
                out.add(bound);
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> bound = new HashMap<>(binding);
                bound.put(path, row);
                bind(row, segments, index + 1, path, bound, out);
            }
        } else if (value instanceof DynamicObject) {
            bind((DynamicObject) value, segments, index + 1, path, binding, out);
        } else {
            out.add(binding);
        }
    }

    /** The value of a path under a binding; a reference or row gives its id. */
    public static Object resolve(DynamicObject root, Map<String, DynamicObject> binding, String path) {
        String[] segments = path.split("\\.");
        Object current = root;
        String prefix = "";
        for (String segment : segments) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
            Object value = ((DynamicObject) current).get(segment);
            current = value instanceof DynamicObjectCollection ? binding.get(prefix) : value;
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private static boolean test(DynamicObject root, Map<String, DynamicObject> binding, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !test(root, binding, filter)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(DynamicObject root, Map<String, DynamicObject> binding, QFilter filter) {
        boolean result = compare(resolve(root, binding, filter.getProperty()), filter.getCP(), filter.getValue());
        for (Object[] link : filter.getChain()) {
            boolean next = test(root, binding, (QFilter) link[1]);
            result = "and".equals(link[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Whether a stored value meets a condition. */
    public static boolean compare(Object stored, String cp, Object expected) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return same(stored, expected);
            case "!=":
            case "<>":
                return !same(stored, expected);
            case "in":
                return contains(expected, stored);
            case "not in":
                return !contains(expected, stored);
            case "is null":
                return isNull(stored);
            case "is not null":
                return !isNull(stored);
            case "like":
                return stored != null && like(String.valueOf(stored), String.valueOf(expected));
            case "not like":
                return stored == null || !like(String.valueOf(stored), String.valueOf(expected));
            case "match":
                return stored != null && match(String.valueOf(stored), String.valueOf(expected));
            case ">":
                return stored != null && compareValues(stored, expected) > 0;
            case ">=":
                return stored != null && compareValues(stored, expected) >= 0;
            case "<":
                return stored != null && compareValues(stored, expected) < 0;
            case "<=":
                return stored != null && compareValues(stored, expected) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static boolean isNull(Object value) {
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
    }

    private static boolean contains(Object expected, Object stored) {
        Collection<?> values;
        if (expected instanceof Collection) {
            values = (Collection<?>) expected;
        } else if (expected instanceof Object[]) {
            values = java.util.Arrays.asList((Object[]) expected);
        } else {
            values = Collections.singletonList(expected);
        }
        for (Object value : values) {
            if (same(stored, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Full-text match: the value is one of the words of the text. */
    private static boolean match(String text, String word) {
        for (String token : text.split("[\\s,;|]+")) {
            if (token.equals(word.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Equality across the platform's value forms: numbers by value, booleans leniently, null the same as "". */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || "".equals(a)) {
            return b == null || "".equals(b) || (b instanceof Number && ((Number) b).doubleValue() == 0);
        }
        if (b == null || "".equals(b)) {
            return a instanceof Number && ((Number) a).doubleValue() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).equals(DynamicObject.toDate(b));
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(String.valueOf(value));
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
