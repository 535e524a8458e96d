/*
 * Adds the goods lines of the selected documents to the mall shopping cart inside the operation
 * transaction. Each entry that has goods, optionally narrowed by a comma-separated
 * selectedGoodsIds option, becomes a parameter map with goodsId, qty and goodsNumber. Its id is
 * also filed into a self-run or an e-commerce list according to the entry's source.
 * PmmGoodsUtil.getGoodsDynMap resolves both lists so each map can gain a platform value. The whole
 * list then goes out in one batchAddToCart service call.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.pmm.common.util.PmmGoodsUtil;

public class PmmOrgPackageSelectionAddCartOp extends AbstractOperationServicePlugIn {

    /**
     * Declares the fields that beginOperationTransaction reads from the entry rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("goods.id");
        e.getFieldKeys().add("entryentity.qty");
        e.getFieldKeys().add("entryentity.source");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        Set<String> selectedGoodsIdsSet = new HashSet<>();
        // If the variable is absent, the set stays empty and every entry with goods is taken. Ids
        // are compared as strings. For example, "101,102" selects goods 101 and 102, but "101,
        // 102" would not match 102 because of the space.
        if(option.containsVariable("selectedGoodsIds")){
            String selectedGoodsIds = option.getVariableValue("selectedGoodsIds");
            String[] selectedGoodsIdsArr = selectedGoodsIds.split(",");
            selectedGoodsIdsSet = new HashSet<>(Arrays.asList(selectedGoodsIdsArr));
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // These sizes only presize the lists and do not limit them.
        List<Map<String,Object>> malAddCartParams = new ArrayList<>(dataEntities.length << 4);
        List<Long> selfGoodsIds = new ArrayList<>(dataEntities.length << 2);
        List<Long> ecGoodsIds = new ArrayList<>(dataEntities.length << 2);
        for (DynamicObject dyn : dataEntities) {
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                DynamicObject goodsDyn = entry.getDynamicObject("goods");
                if (goodsDyn == null) {
                    continue;
                }
                // Entries outside the selection are skipped entirely. They are neither carted nor
                // looked up.
                if(selectedGoodsIdsSet.isEmpty() || selectedGoodsIdsSet.contains(goodsDyn.getString("id"))){
                    Long goodsId =  goodsDyn.getLong("id");
                    String source = entry.getString("source");
                    // An entry with a blank source is still carted, but its id joins neither list,
                    // so no platform is set for it. Any non-blank source other than pmm_prodmanage
                    // counts as e-commerce goods.
                    if(StringUtils.isNotBlank(source)){
                        if ("pmm_prodmanage".equals(source)) {
                            selfGoodsIds.add(goodsId);
                        } else {
                            ecGoodsIds.add(goodsId);
                        }
                    }
                    Map<String, Object> malAddCartParam = new HashMap<>();
                    malAddCartParam.put("goodsId", goodsDyn.getLong("id"));
                    malAddCartParam.put("qty", entry.getBigDecimal("qty"));
                    malAddCartParam.put("goodsNumber", goodsDyn.getString("number"));
                    malAddCartParams.add(malAddCartParam);
                }
            }
        }
        // The map is keyed by goods id and covers both lists, and it is used only to fetch
        // platform.
        Map<Long, DynamicObject> goodsMap = PmmGoodsUtil.getGoodsDynMap(selfGoodsIds,ecGoodsIds);
        for(Map<String, Object> malAddCartParam : malAddCartParams){
            // goodsId was stored as a Long. It is rebuilt through its string form to look it up.
            // When there is no match, the map has no platform key.
            DynamicObject goodsDyn = goodsMap.get(Long.valueOf(String.valueOf(malAddCartParam.get("goodsId"))));
            if(goodsDyn != null){
                malAddCartParam.put("platform", goodsDyn.getString("platform"));
            }
        }

        // All rows go in a single call, made even when the list is empty.
        DispatchServiceHelper.invokeBizService("scm", "mal", "MalShopCartMService",
                "batchAddToCart",
                new Object[] {malAddCartParams});
    }

}
