/*
 * Checks each imported inventory row before it is stored and fills in reference fields the file
 * does not supply. The goods number must match a pmm_prodmanage product, the supplier number must
 * have at least one product, no pmm_inventory record may already exist for that goods number, and
 * one product must match both numbers. The first check that fails appends an ImportLog message and
 * returns false, so the row is rejected. When every check passes, the category, unit and
 * bizpartner of the matched product are written back into the row map.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

// 导入插件
public class PmmInventoryImport implements IImportPlugin {

    /**
     * Returns true to accept the row. The goods and supplier values are cast to maps and read by
     * their "number" key.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
        List<ImportLogger.ImportLog> importlogs) {
        boolean flag = true;
        Object goods = data.get("goods");
        Object supplier = data.get("supplier");
        // checkGoods
        Map<String, Object> goodsMap = (Map<String, Object>)goods;
        // This only tests that the goods number exists. The returned id is not used later.
        DynamicObject goodsRow = QueryServiceHelper.queryOne("pmm_prodmanage", "id",
            new QFilter[] {new QFilter("number", "=", goodsMap.get("number"))});
        if (null == goodsRow) {
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id",
                ResManager.loadKDString("商品不存在", "PmmInventoryImport_2", "scm-pmm-opplugin"));
            importlogs.add(importLog);
            flag = false;
            return flag;
        }
        Map<String, Object> supplierMap = (Map<String, Object>)supplier;
        // This filters on supplier number alone, so it passes if the supplier owns any product.
        // The goods and supplier pair is matched later, in checkGoods.
        DynamicObject supplierGoodsRow = QueryServiceHelper.queryOne("pmm_prodmanage", "id",
            new QFilter[] {new QFilter("supplier.number", "=", supplierMap.get("number"))});
        if (null == supplierGoodsRow) {
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id",
                ResManager.loadKDString("您的公司未注册商品。", "PmmInventoryImport_3", "scm-pmm-opplugin"));
            importlogs.add(importLog);
            flag = false;
            return flag;
        }
        // A non-empty set means stock for this goods number is already recorded. The row is
        // refused, and the message points the user to inventory adjustment instead.
        Set<Long> pkIds = checkGoodsInv(goods);
        DynamicObject goodsFull = null;
        if (pkIds.size() > 0) {
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id",
                ResManager.loadKDString("本商品已经在库存列表存在，请使用库存调整修改库存量。", "PmmInventoryImport_0", "scm-pmm-opplugin"));
            importlogs.add(importLog);
            flag = false;
            return flag;
        } else {
            // Returns null when no single product has both numbers. For example, the goods number
            // may exist, but only under another supplier.
            goodsFull = checkGoods(goods, supplier);
            if (null != goodsFull) {
                // Each reference is stored as a one-entry map keyed by "id". This replaces any
                // goodsclass, unit or bizpartner value the row carried.
                Map<String, Object> goodsclass = new HashMap<>(1);
                goodsclass.put("id", goodsFull.get("category.id"));
                data.put("goodsclass", goodsclass);
                Map<String, Object> unit = new HashMap<>(1);
                unit.put("id", goodsFull.get("unit.id"));
                data.put("unit", unit);
                Map<String, Object> bizpartner = new HashMap<>(1);
                bizpartner.put("id", goodsFull.get("bizpartner.id"));
                data.put("bizpartner", bizpartner);
            } else {
                ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id",
                    ResManager.loadKDString("系统中没有该商品或者您的公司未注册该商品，不允许导入库存。", "PmmInventoryImport_1", "scm-pmm-opplugin"));
                importlogs.add(importLog);
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Queries at most one id (limit 1, ordered by id) for the supplier and goods pair. It then
     * loads the full product so its category, unit and bizpartner references can be read. If no id
     * is found, it returns null.
     */
    private DynamicObject checkGoods(Object goods, Object supplier) {
        Map<String, Object> goodsMap = (Map<String, Object>)goods;
        Map<String, Object> supplierMap = (Map<String, Object>)supplier;
        QFilter qFilter = new QFilter("supplier.number", "=", String.valueOf(supplierMap.get("number")));
        qFilter.and(new QFilter("number", "=", goodsMap.get("number")));
        List<Long> pkIds = new ArrayList<>(1);
        // The try-with-resources block closes the DataSet once the id is read.
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet("pmm_prodmanage", "pmm_prodmanage", "id", new QFilter[] {qFilter}, "id",
                1)) {
            dataSet.forEach(row -> {
                pkIds.add(row.getLong("id"));
            });
        }
        DynamicObject prod = null;
        if (pkIds.size() > 0) {
            prod = BusinessDataServiceHelper.loadSingle(pkIds.get(0), "pmm_prodmanage");
        }
        return prod;
    }

    /**
     * Collects the ids of every pmm_inventory record whose goods number equals the row's. The
     * caller only tests whether the set is empty.
     */
    private Set<Long> checkGoodsInv(Object goods) {
        Map<String, Object> goodsMap = (Map<String, Object>)goods;
        QFilter qFilter = new QFilter("goods.number", "=", goodsMap.get("number"));
        Set<Long> pkIds = new HashSet<>();
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet("pmm_inventory", "pmm_inventory", "id", new QFilter[] {qFilter}, "id")) {
            dataSet.forEach(row -> {
                pkIds.add(row.getLong("id"));
            });
        }
        return pkIds;
    }

}
