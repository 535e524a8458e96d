/*
 * Looks up goods by id in two entities, self-built goods and mall goods, and merges the results
 * into one map keyed by id. The selector list aliases the source field as platform.
 */
package kd.scm.pmm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品工具。
 */
public class PmmGoodsUtil {

    private static final String SELECTORS = "id,number,name,source platform";

    private PmmGoodsUtil() {
    }

    /**
     * 按id取商品：自建商品取商品主数据（pmm_prodmanage），电商商品取商城商品（pbd_mallgoods）。
     * 每个商品带 platform（商城平台，即商品来源 source）。
     *
     * @param selfGoodsIds 自建商品id
     * @param ecGoodsIds   电商商品id
     * @return 商品id -> 商品
     */
    public static Map<Long, DynamicObject> getGoodsDynMap(List<Long> selfGoodsIds, List<Long> ecGoodsIds) {
        Map<Long, DynamicObject> goodsMap = new HashMap<>(16);
        putGoods(goodsMap, "pmm_prodmanage", selfGoodsIds);
        // Mall goods are put second, so an id present in both lists ends up with the mall goods
        // record.
        putGoods(goodsMap, "pbd_mallgoods", ecGoodsIds);
        return goodsMap;
    }

    private static void putGoods(Map<Long, DynamicObject> goodsMap, String entity, List<Long> goodsIds) {
        // A null or empty id list skips the query for that entity, and the map may come back
        // empty.
        if (goodsIds == null || goodsIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection goodsCol = QueryServiceHelper.query(entity, SELECTORS,
                new QFilter[]{new QFilter("id", "in", goodsIds)});
        for (DynamicObject goods : goodsCol) {
            goodsMap.put(goods.getLong("id"), goods);
        }
    }
}
