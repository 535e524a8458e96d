// Stand-in for the host platform's kd.bos.orm.ORM: creates new records of an entity, holding their default values.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Records;

public interface ORM {

    static ORM create() {
        return Records::newRecord;
    }

    DynamicObject newDynamicObject(String entityName);
}
