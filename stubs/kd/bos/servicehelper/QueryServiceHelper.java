// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: flat queries on the store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MapDataSet;
import kd.bos.host.QueryEngine;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        for (Map<String, Object> values : QueryEngine.query(entityName, selectFields, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(null);
            row.getValues().putAll(values);
            rows.add(row);
        }
        return rows;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !QueryEngine.query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        // This stub ignores algoKey and reads the rows straight from the local store, whereas the
        // platform uses algoKey to identify the query that builds the data set.
        List<Map<String, Object>> rows = QueryEngine.query(entityName, selectFields, filters, orderBy, top);
        return new MapDataSet(rows);
    }
}
