// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry (or of a query).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
    private final String itemType;

    public DynamicObjectCollection(String itemType) {
        this.itemType = itemType;
    }

    public String getItemType() {
        return itemType;
    }

    /** Adds an empty row, numbered after the last one. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
