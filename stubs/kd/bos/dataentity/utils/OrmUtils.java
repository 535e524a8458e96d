// Stand-in for the host platform's kd.bos.dataentity.utils.OrmUtils: deep copies of records.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /** A deep copy of the record and its entry rows; with clearPrimaryKey the copy and its rows have no ids. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(source.getEntityName());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getItemType());
                for (DynamicObject row : rows) {
                    rowsCopy.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey));
                }
                value = rowsCopy;
            }
            copy.getValues().put(entry.getKey(), value);
        }
        if (clearPrimaryKey) {
            copy.getValues().remove("id");
        }
        return copy;
    }
}
