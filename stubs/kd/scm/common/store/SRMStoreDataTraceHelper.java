// Stand-in for the maker's library kd.scm.common.store.SRMStoreDataTraceHelper: writes goods records to the store (the trace part is left out).
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

    /** Saves the records as they are; null or empty input saves nothing. */
    public static void saveStoreData(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        SaveServiceHelper.save(dataEntities);
    }
}
