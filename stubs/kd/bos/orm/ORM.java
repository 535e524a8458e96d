// Stand-in for the host platform's kd.bos.orm.ORM: creates empty records of an entity.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public interface ORM {

    static ORM create() {
        return DynamicObject::new;
    }

    DynamicObject newDynamicObject(String entityName);
}
