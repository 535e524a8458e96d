// Stand-in for the sibling mall app's service "MallGoodsService" (reached by DispatchServiceHelper): brings e-commerce goods (pbd_mallgoods) into goods management (pmm_prodmanage) under the same ids.
package kd.scm.mal.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MallGoodsService {

    /** pbd_mallgoods field -> pmm_prodmanage field; references are copied as ids. */
    private static final String[][] FIELD_MAP = {
        {"number", "number"}, {"name", "name"}, {"source", "source"}, {"group", "category"},
        {"unitid", "unit"}, {"material", "materiel"}, {"supplier", "supplier"}, {"brand", "brand"},
        {"model", "model"}, {"price", "price"}, {"taxprice", "taxprice"}, {"taxrate", "taxrate"}
    };

    /**
     * For every pbd_mallgoods row among the ids, creates the pmm_prodmanage row with the same id (status "C":
     * e-commerce goods need no approval) or updates the existing one, copying the mapped fields the mall goods
     * row holds (a field it lacks leaves the goods' value). Ids with no mall goods row are skipped. Returns the
     * synced goods records, read back from the store.
     */
    public DynamicObject[] syncEcGoodsToGoodsManageWithResult(Collection<Long> ecGoodsIds) {
        List<DynamicObject> synced = new ArrayList<>();
        if (ecGoodsIds == null || ecGoodsIds.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObject[] ecGoodsRows = BusinessDataServiceHelper.load("pbd_mallgoods",
                "id,number,name,source,group,unitid,material,supplier,brand,model,price,taxprice,taxrate",
                new QFilter("id", "in", ecGoodsIds).toArray());
        for (DynamicObject ecGoods : ecGoodsRows) {
            Object id = ecGoods.getPkValue();
            DynamicObject goods = Store.find("pmm_prodmanage", id);
            if (goods == null) {
                goods = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
                goods.set("id", id);
                goods.set("status", "C");
            }
            for (String[] field : FIELD_MAP) {
                Object value = ecGoods.getValues().get(field[0]);
                if (value != null) {
                    goods.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {goods});
            synced.add(Store.find("pmm_prodmanage", id));
        }
        return synced.toArray(new DynamicObject[0]);
    }
}
