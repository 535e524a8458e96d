// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads whole records from the store.
// Records are always loaded with all their stored fields, so saving one keeps the fields a select list left out.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.QueryEngine;
import kd.bos.host.Records;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return QueryEngine.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject record = Store.find(entityName, pk);
        if (record == null) {
            throw new IllegalStateException("数据不存在: " + entityName + " " + pk);
        }
        return record;
    }

    /** The records with these ids, in the order given; ids with no record are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject record = Store.find(entityName, pk);
            if (record != null) {
                records.put(record.getPkValue(), record);
            }
        }
        return records;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Records.newRecord(entityName);
    }
}
