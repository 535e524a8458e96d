/*
 * Writes goods-to-material pairs into the mapping entity with a single batch save operation. Pairs
 * with a zero id are dropped first, and each goods' source is looked up to serve as the mapping's
 * platform. Existing mapping records of the goods are then updated when their material differs.
 * New records are built only for goods that have no mapping record yet but are found in the goods
 * entity. Records that already hold the requested material are not saved again, and the operation
 * result is handed to the common check.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.pmm.business.model.product.ProdMatMapping;

/**
 * 商品-物料对应表（pmm_prodmatmapping）服务。
 */
public class ProdMatMappingServiceImpl {

    private static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    private static final String PMM_PRODMANAGE = "pmm_prodmanage";

    /**
     * 保存商品对应的物料：商品已有商品级对应表时更新其物料，否则新建对应表。
     * 通过对应表的保存操作保存（由其回写商品的对应关系），操作失败时抛出异常。
     *
     * @param prodMatMappings 商品与物料
     */
    public void saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings) {
        if (prodMatMappings == null || prodMatMappings.isEmpty()) {
            return;
        }
        Map<Long, Long> goodsMaterialMap = new HashMap<>(prodMatMappings.size());
        for (ProdMatMapping prodMatMapping : prodMatMappings) {
            if (prodMatMapping.getGoodsId() != 0L && prodMatMapping.getMaterialId() != 0L) {
                // Zero means "not set", so such pairs are skipped. When two pairs share a goods
                // id, the later one in the set's iteration order overwrites the earlier.
                goodsMaterialMap.put(prodMatMapping.getGoodsId(), prodMatMapping.getMaterialId());
            }
        }
        if (goodsMaterialMap.isEmpty()) {
            return;
        }
        // 平台与商品来源一致
        Map<Long, String> goodsSourceMap = new HashMap<>(goodsMaterialMap.size());
        DynamicObjectCollection goodsInfos = QueryServiceHelper.query(PMM_PRODMANAGE, "id,source",
                new QFilter[]{new QFilter("id", "in", goodsMaterialMap.keySet())});
        for (DynamicObject goodsInfo : goodsInfos) {
            goodsSourceMap.put(goodsInfo.getLong("id"), goodsInfo.getString("source"));
        }

        List<DynamicObject> saveMappings = new ArrayList<>(goodsMaterialMap.size());
        // Starts as a copy of every requested goods. Each goods that already has a mapping record
        // is removed in the loop below, so what remains is the goods that need a new record.
        Map<Long, Long> newGoodsMaterialMap = new HashMap<>(goodsMaterialMap);
        DynamicObject[] mappings = BusinessDataServiceHelper.load(PMM_PRODMATMAPPING,
                "id,goods,category,material,platform,ecgoods",
                new QFilter[]{new QFilter("goods", "in", goodsMaterialMap.keySet())});
        for (DynamicObject mapping : mappings) {
            long goodsId = mapping.getLong("goods_id");
            Long materialId = goodsMaterialMap.get(goodsId);
            newGoodsMaterialMap.remove(goodsId);
            // The null test must come first because == against a long unboxes materialId. Example:
            // the request asks for material 9 and the record already holds 9, so the record is
            // skipped and not saved.
            if (materialId == null || materialId == mapping.getLong("material_id")) {
                continue;
            }
            mapping.set("material", materialId);
            mapping.set("platform", goodsSourceMap.get(goodsId));
            saveMappings.add(mapping);
        }

        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        for (Map.Entry<Long, Long> entry : newGoodsMaterialMap.entrySet()) {
            // A goods id missing from the goods query gets no new record, because there is no
            // source to use as its platform.
            if (!goodsSourceMap.containsKey(entry.getKey())) {
                continue;
            }
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(PMM_PRODMATMAPPING);
            mapping.set("goods", entry.getKey());
            mapping.set("material", entry.getValue());
            mapping.set("platform", goodsSourceMap.get(entry.getKey()));
            mapping.set("status", "C");
            mapping.set("enable", "1");
            mapping.set("creator", userId);
            mapping.set("createtime", now);
            saveMappings.add(mapping);
        }
        if (saveMappings.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult result = OperationServiceHelper.executeOperate("save", PMM_PRODMATMAPPING,
                saveMappings.toArray(new DynamicObject[0]), option);
        CommonUtil.check(result);
    }
}
