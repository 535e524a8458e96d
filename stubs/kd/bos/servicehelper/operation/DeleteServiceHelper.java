// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes matching records from the store, no operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.QueryEngine;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the records meeting the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : QueryEngine.load(entityName, filters)) {
            if (Store.delete(entityName, record.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
