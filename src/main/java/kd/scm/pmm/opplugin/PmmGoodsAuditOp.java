/*
 * Extends the goods audit. Inside the transaction it saves a goods-to-material mapping for each
 * audited goods that has a material. At the end of the transaction it points each referenced
 * product pool at its goods. When the operation option has batchspulinkgoods set to true, goods in
 * status "B" under the same multi-attribute SPUs are then audited in one nested operation.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * @program: PmmGoodsAuditOp.java
 * @description: 商品审核 扩展审核
 */
public class PmmGoodsAuditOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PmmGoodsUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The hooks read pool references, material, SPU number and the multi-attribute flag, so
        // these fields must be loaded.
        fieldKeys.add("protocolentry.prodpool");
        fieldKeys.add("materiel");
        fieldKeys.add("spunumber");
        fieldKeys.add("mulmodel");//是否多属性模式
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        Set<ProdMatMapping> prodMatMappings = new HashSet<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            // Goods without a material get no mapping.
            if (dynamicObject.getDynamicObject("materiel") == null) {
                continue;
            }
            long goodsId = dynamicObject.getLong("id");
            long materialId = dynamicObject.getLong("materiel_id");
            prodMatMappings.add(new ProdMatMapping(goodsId, materialId));
        }
        ProdMatMappingServiceImpl prodMatMappingService = new ProdMatMappingServiceImpl();
        // All mappings for the batch are saved in one call.
        prodMatMappingService.saveProdMatMappingWithRes(prodMatMappings);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // Pool links are written on every audit. The SPU cascade runs only when the option
        // variable parses as true, so a missing variable or any text other than "true" skips it.
        addProdPoolRelate(dataEntities);
        OperateOption option = getOption();
        if (option.containsVariable("batchspulinkgoods")) {
            String batchSpuLinkGoods = option.getVariableValue("batchspulinkgoods");
            if (Boolean.parseBoolean(batchSpuLinkGoods)) {
                batchAuditSkuBySpuNumber(dataEntities);
            }
        }
    }

    /**
     * 批量审核同SPU下待审核的SKU商品
     *
     * @param dataEntities
     */
    private void batchAuditSkuBySpuNumber(DynamicObject[] dataEntities) {
        Set<String> spuNos = new HashSet<>(16);
        Set<Long> removeIds = new HashSet<>(16);
        for (DynamicObject dyn : dataEntities) {
            // Only multi-attribute goods with a non-empty SPU number add their SPU, but every
            // goods id in the batch is recorded so it is not audited again.
            if (!StringUtils.isEmpty(dyn.getString("spunumber")) && dyn.getBoolean("mulmodel")) {
                spuNos.add(dyn.getString("spunumber"));
            }
            removeIds.add(dyn.getLong("id"));
        }
        if (spuNos.size() > 0) {
            QFilter qFilter = new QFilter("number", "in", spuNos);
            String selectors = "spuskumapentry.goods.status,spuskumapentry.goods.id";
            DynamicObjectCollection spus = QueryServiceHelper.query("pmm_spu", selectors, qFilter.toArray());
            Set<Long> goodsIds = new HashSet<>(16); //暂存
            for (DynamicObject row : spus) {
                String status = row.getString("spuskumapentry.goods.status");
                long goodsId = row.getLong("spuskumapentry.goods.id");
                //去除不需要审核的商品ID
                if ("B".equals(status) && !removeIds.contains(goodsId)) {
                    goodsIds.add(goodsId);
                }
            }
            if (goodsIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                // The nested audit runs in single-attribute mode without the rights check or
                // strict mode. Its option has no batchspulinkgoods, so it does not start another
                // cascade through this path.
                option.setVariableValue("mulmodel", String.valueOf(false));//按单属性模式审核
                OperationResult submitResult = OperationServiceHelper.executeOperate("audit", "pmm_prodmanage", goodsIds.toArray(), option);
                if (!submitResult.isSuccess()) {
                    // A failed nested audit is only logged, so the outer audit still completes.
                    log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                }
            }
        }
    }


    /**
     * 保存商品池与商品的关系
     *
     * @param dataEntities
     */
    private void addProdPoolRelate(DynamicObject[] dataEntities) {
        // 添加商品池与商品的关系
        Map<Long, Long> prodPoolAndProdMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                // The map is keyed by pool id, so when two goods reference the same pool, the one
                // later in the array wins. For example, if goods 10 and goods 20 both list pool 5,
                // pool 5 ends up with goods 20.
                prodPoolAndProdMap.put(entry.getDynamicObject("prodpool").getLong("id"), dynamicObject.getLong("id"));
            }
        }
        // Only pools named in the map are loaded. Each gets its goods_id from the map before
        // SRMStoreDataTraceHelper saves them all together.
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "id,goods", new QFilter[]{new QFilter("id", "in", prodPoolAndProdMap.keySet())});
        for (DynamicObject prodPool : prodPools) {
            prodPool.set("goods_id", prodPoolAndProdMap.get(prodPool.getLong("id")));
        }
        SRMStoreDataTraceHelper.saveStoreData(prodPools);
    }
}
