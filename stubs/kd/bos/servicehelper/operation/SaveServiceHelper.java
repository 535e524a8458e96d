// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes records straight to the store, no operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    /** Saves the records; new ones get their ids. Returns the records. */
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
        return records;
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }
}
