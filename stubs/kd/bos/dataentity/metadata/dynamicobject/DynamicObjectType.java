// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a record and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.Metadata;

public class DynamicObjectType {

    private final String name;
    private final DynamicObject record;

    public DynamicObjectType(String name, DynamicObject record) {
        this.name = name;
        this.record = record;
    }

    public String getName() {
        return name;
    }

    /** The property names: the fields the metadata knows for this type, and those the record holds. */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        if (name != null && !name.contains(".")) {
            properties.addAll(Metadata.fields(name));
        }
        for (String key : record.getValues().keySet()) {
            if (!properties.contains(key)) {
                properties.add(key);
            }
        }
        return properties;
    }
}
