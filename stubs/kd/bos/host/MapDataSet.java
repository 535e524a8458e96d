// Host stand-in: a DataSet over rows already read into memory (from the store or from the embedded database).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class MapDataSet implements DataSet {

    private final List<Row> rows = new ArrayList<>();
    private int position;

    public MapDataSet(List<? extends Map<String, Object>> maps) {
        for (Map<String, Object> map : maps) {
            rows.add(new MapRow(map));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.subList(position, rows.size()).iterator();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public void close() {
        position = rows.size();
    }

    /** A row whose columns are looked up by name, ignoring case (the database reports upper-case labels). */
    public static class MapRow implements Row {
        private final Map<String, Object> values;

        public MapRow(Map<String, Object> values) {
            this.values = values;
        }

        public Map<String, Object> getValues() {
            return values;
        }

        @Override
        public Object get(String field) {
            if (values.containsKey(field)) {
                return values.get(field);
            }
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(field)) {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            if (value == null || "".equals(value)) {
                return null;
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
        }

        @Override
        public Integer getInteger(String field) {
            Long value = getLong(field);
            return value == null ? null : value.intValue();
        }
    }
}
