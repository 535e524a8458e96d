/*
 * Checks product change bills before submit in several stages and attaches errors to the bills.
 * Bills whose cfmstatus is blank are indexed by product id, and a second bill for the same product
 * in the batch fails at once. Five database checks follow: open change bills, mall orders holding
 * the product, open listing requests, products whose mall status is neither sold nor unsold, and
 * SPU bills still selecting the product. Each stage removes a product from prodIdAndDyns when it
 * reports it, so later stages skip it and a bill gets at most one error from these database
 * stages.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/**
 * 前置校验
 */
public class PmmProdChangeManageSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // checkMalOrderDyns holds only products whose changed fields affect mall orders,
        // prodIdAndDyns holds the first bill seen for each product, and hasMessageProdIds records
        // products whose first bill has already received the duplicate error.
        Map<Long, ExtendedDataEntity> checkMalOrderDyns = new HashMap<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> prodIdAndDyns = new HashMap<>(dataEntities.length);
        Set<Long> hasMessageProdIds = new HashSet<>(dataEntities.length);
        // 变更单不允许同时修改
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // 审批中不进行校验
            if (!StringUtils.isNotBlank(dynamicObject.getString("cfmstatus"))) {
                long prodId = dynamicObject.getLong("prod_id");
                String prodNumber = dynamicObject.getDynamicObject("prod").getString("number");
                if (prodIdAndDyns.containsKey(prodId)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("不允许对商品%s的多个变更单同时进行提交操作。",
                                    "PmmProdChangeManageSubmitValidator_0", "scm-pmm-opplugin",
                                    new Object[] {}), prodNumber));
                    // add returns true only the first time, so the first bill gets the duplicate
                    // error once however many copies follow; for bills 1, 2, 3 of product 7, bill
                    // 2 and bill 1 get errors when bill 2 is seen and bill 3 gets its own. The
                    // first bill stays in prodIdAndDyns, so later stages can still add an error to
                    // it.
                    if (hasMessageProdIds.add(prodId)) {
                        // Dropping the product here keeps it out of the mall order query below.
                        checkMalOrderDyns.remove(prodId);
                        addErrorMessage(prodIdAndDyns.get(prodId),
                                String.format(ResManager.loadKDString("不允许对商品%s的多个变更单同时进行提交操作。",
                                        "PmmProdChangeManageSubmitValidator_0", "scm-pmm-opplugin",
                                        new Object[] {}), prodNumber));
                    }
                } else {
                    prodIdAndDyns.put(prodId, extendedDataEntity);
                    // 是否需要校验商城订单
                    if (MalProdInfoChangeUtil.checkChangeFieldInfluenceMalOrder(extendedDataEntity.getDataEntity())) {
                        checkMalOrderDyns.put(prodId, extendedDataEntity);
                    }
                }
            }
        }
        // 不允许存在未完成的变更单
        QFilter qFilterChangeOrder = new QFilter("prod", "in", prodIdAndDyns.keySet());
        // Change bills with cfmstatus A or E are counted as not yet finished and block a new
        // change.
        qFilterChangeOrder.and(new QFilter("cfmstatus", "in", Arrays.asList("A", "E")));
        DynamicObjectCollection prodChangeManages = QueryServiceHelper.query("pmm_prodchange_manage",
                "prod.id prod,prod.number prodnumber", qFilterChangeOrder.toArray());
        for (DynamicObject prodChangeManage : prodChangeManages) {
            String msg = ResManager.loadKDString("该商品%s存在未完结的变更单，无法发起新的信息变更。",
                    "PmmProdChangeManageSubmitValidator_1", "scm-pmm-opplugin", new Object[] {});
            // remove finds the bill once, so a product with several open bills gets one error.
            ExtendedDataEntity changeDataEntity = prodIdAndDyns.remove(prodChangeManage.getLong("prod"));
            if (changeDataEntity != null) {
                addErrorMessage(changeDataEntity, String.format(msg, prodChangeManage.getString("prodnumber")));
            }
        }
        // 关联订单部分信息不能修改
        QFilter qFilter = new QFilter("entryentity.goods", "in", checkMalOrderDyns.keySet());
        DynamicObjectCollection malOrders =
                QueryServiceHelper.query("mal_order", "entryentity.goods goods", qFilter.toArray());
        for (DynamicObject malOrder : malOrders) {
            // The lookup uses prodIdAndDyns, not checkMalOrderDyns. A product already removed by
            // the previous stage or by an earlier order gets no further error here.
            ExtendedDataEntity orderDataEntity = prodIdAndDyns.remove(malOrder.getLong("goods"));
            if (orderDataEntity != null) {
                addErrorMessage(orderDataEntity, ResManager
                        .loadKDString("商品已关联订单，部分信息不能修改，无法提交。",
                                "PmmProdChangeManageSubmitValidator_2", "scm-pmm-opplugin", new Object[] {}));
            }
        }
        // 验证是否存在上下架申请单
        QFilter qFilterProdRequest = new QFilter("entryentity.goods", "in", prodIdAndDyns.keySet());
        // Listing requests with cfmstatus A or E block the change; only products still left in
        // prodIdAndDyns are queried.
        qFilterProdRequest.and("cfmstatus", "in", Arrays.asList("A", "E"));
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest",
                "entryentity.goods goods", qFilterProdRequest.toArray());
        for (DynamicObject prodRequest : prodRequests) {
            ExtendedDataEntity requestDataEntity = prodIdAndDyns.remove(prodRequest.getLong("goods"));
            if (requestDataEntity != null) {
                addErrorMessage(requestDataEntity,
                        ResManager.loadKDString("存在未完结的上下架申请，不允许提交。",
                                "PmmProdChangeManageSubmitValidator_3", "scm-pmm-opplugin", new Object[] {}));
            }
        }
        // 是否上下架相关-上架状态校验
        QFilter qFilterProd = new QFilter("id", "in", prodIdAndDyns.keySet());
        // Only products with no protocol on protocolentry and a mall status that is neither SOLD
        // nor UNSOLD are returned, and these fail unless they belong to an SPU.
        qFilterProd.and("protocolentry.protocol", "is null", Long.valueOf(0));
        qFilterProd.and("mallstatus", "not in",
                Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage", "id,spunumber",
                qFilterProd.toArray());
        for (DynamicObject prod : prods) {
            if (StringUtils.isNotBlank(prod.getString("spunumber"))) {
                // SPU中的商品不校验上架状态
                continue;
            }
            ExtendedDataEntity prodDataEntity = prodIdAndDyns.remove(prod.getLong("id"));
            if (prodDataEntity != null) {
                addErrorMessage(prodDataEntity,
                        ResManager.loadKDString("商品上架状态不是已上架/待上架，不允许提交。",
                                "PmmProdChangeManageSubmitValidator_4", "scm-pmm-opplugin", new Object[] {}));
            }
        }
        // 是否存在进行中的spu单据
        QFilter spuQFilter = new QFilter("spuskumapentry.goods", "in", prodIdAndDyns.keySet());
        // An SPU bill blocks the change while its status is not E and the product's mapping row is
        // not confirmed as B. The DataSet is closed by try-with-resources and its rows are ordered
        // by id, so the SPU with the lowest id is the one named.
        spuQFilter.and("status", "!=", "E");
        spuQFilter.and("spuskumapentry.confirmstatus", "!=", "B");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pmm_spu",
                "id,number,spuskumapentry.goods goods", spuQFilter.toArray(), "id")) {
            dataSet.forEach(row -> {
                String number = row.getString("number");
                ExtendedDataEntity spuDataEntity = prodIdAndDyns.remove(row.getLong("goods"));
                if (spuDataEntity != null) {
                    String msg = ResManager.loadKDString(
                            "商品已被SPU“%s”选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。",
                            "PmmProdChangeManageSubmitValidator_5", "scm-pmm-opplugin", new Object[] {});
                    addErrorMessage(spuDataEntity, String.format(msg, number));
                }
            });
        }
    }

}
