/*
 * Blocks the deletion of mall goods that other documents still use, then clears what refers to the
 * deleted goods inside the same transaction. Before the transaction, the goods ids are checked
 * against mall orders, stock adjustments and audited listing requests, and the first kind of
 * document found cancels the whole operation with a list of the goods. Inside the transaction, the
 * goods' product pool records and browsing history are deleted. In auto-created SPUs, the entry
 * rows that point to the goods are blanked. onPreparePropertys loads the pool reference and SPU
 * number that this cleanup reads.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * desc: 商城商品删除之后数据同步
 */
public class PmmGoodsDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The protocol entry's pool and the SPU number must be loaded here, because
        // beginOperationTransaction and clearSpuEntryGoods read them from the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("protocolentry.prodpool");
        fieldKeys.add("spunumber");
        fieldKeys.add("mulmodel");
    }

    /**
     * The reference check skips the listed forms so that their links do not block deletion. Three
     * of them (pmm_prodpool, pmm_spu and mal_browsinghistory) are cleaned by this class in
     * beginOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //忽略不影响删除的关联表单
        getOption().setVariableValue("ignorerefentityids", "pmm_prodpool,ent_prodpool,pmm_spu,ent_spu,mal_browsinghistory");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //商品在关联的商城订单中存在，不能删除
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // The capacity is sized so the list does not grow: for 3 valid entities it is (int)(3 /
        // 0.75) = 4.
        List idList = new ArrayList((int) (validExtDataEntities.size() / 0.75));
        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            idList.add(dataEntity.getDataEntity().getPkValue());
        }
        // The three checks below run in order, and the first one that finds a row cancels and
        // returns, so the message names only one kind of blocking document.
        boolean isCancel = false;
        // One filter on entry goods ids is shared by all three queries.
        QFilter entrygoodsIdFilter = new QFilter("entryentity.goods.id", "in", idList);
        QFilter[] filters = {entrygoodsIdFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mal_order",
                "id,billno,entryentity.goods.number", filters, "entryentity.goods.number");) {
            Set<String> goodNumberSet = new HashSet<>();
            // A set is used because a goods item that appears in several orders or entry rows
            // should be listed once.
            ds.forEach(row -> goodNumberSet.add(row.getString("entryentity.goods.number")));
            if (goodNumberSet.size() > 0) {
                isCancel = true;
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "PmmGoodsDeleteOp_0", "scm-pmm-opplugin", new Object[0]));
                for (String goodNumber : goodNumberSet) {
                    // Each goods number is followed by a line break, so the final message lists
                    // one goods item per line before the closing text.
                    msgSb.append(goodNumber).append('\n');
                }
                msgSb.append(ResManager.loadKDString("有关联商城订单，不允许删除。", "PmmGoodsDeleteOp_1", "scm-pmm-opplugin",
                        new Object[0]));
                e.setCancel(isCancel);
                e.setCancelMessage(msgSb.toString());
                return;
            }
        }
        //商品有关联库存调整时，不能删除
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_instock",
                "id,entryentity.goods.number", filters, "entryentity.goods.number");) {
            Set<String> goodNumberSet = new HashSet<>();
            ds.forEach(row -> goodNumberSet.add(row.getString("entryentity.goods.number")));
            if (goodNumberSet.size() > 0) {
                isCancel = true;
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "PmmGoodsDeleteOp_0", "scm-pmm-opplugin", new Object[0]));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }
                msgSb.append(ResManager.loadKDString("有关联库存调整，不允许删除。", "PmmGoodsDeleteOp_2",
                        "scm-pmm-opplugin", new Object[0]));
                e.setCancel(isCancel);
                e.setCancelMessage(msgSb.toString());
                return;
            }
        }
        //商品在关联的上架申请单后，不能删除
        entrygoodsIdFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // The array is rebuilt so that the third query sends the combined filter.
        filters = entrygoodsIdFilter.toArray();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_prodrequest",
                "id,entryentity.goods.id", filters, "entryentity.goods.id");) {
            Set<String> goodNumberSet = new HashSet<>();
            // This check collects goods ids, not numbers, so the message lists ids. It also does
            // not return, but it is the last check anyway.
            ds.forEach(row -> goodNumberSet.add(row.getString("entryentity.goods.id")));
            if (goodNumberSet.size() > 0) {
                isCancel = true;
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "PmmGoodsDeleteOp_0", "scm-pmm-opplugin", new Object[0]));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }
                msgSb.append(ResManager.loadKDString("已关联上架申请单，不允许删除。", "PmmGoodsDeleteOp_3",
                        "scm-pmm-opplugin", new Object[0]));
                e.setCancel(isCancel);
                e.setCancelMessage(msgSb.toString());
            }
        }
    }

    /**
     * 删除商品关联的商品池、spu分录中的商品信息及浏览历史记录
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Pool ids are gathered from every protocol entry row of every goods item being deleted,
        // and then all of them are removed in one delete call.
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> prodPoolIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                prodPoolIdList.add(entry.getDynamicObject("prodpool").getLong("id"));
            }
        }
        DeleteServiceHelper.delete("pmm_prodpool", new QFilter[]{new QFilter("id", "in", prodPoolIdList)});

        //清空关联表单中商品的信息
        clearSpuEntryGoods(e);

        //删除商品的浏览历史记录
        deleteMalBrowsingHistory(e);
    }

    /**
     * All browsing history rows of the deleted goods are removed, matched on the goods id. The
     * delete is skipped when there are no ids.
     */
    private void deleteMalBrowsingHistory(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> goodsIds = new HashSet<>(16);
        for (DynamicObject info : dataEntities) {
            goodsIds.add(info.getLong("id"));
        }
        if (goodsIds.size() > 0) {
            QFilter qFilter = new QFilter("goods.id", "in", goodsIds);
            DeleteServiceHelper.delete("mal_browsinghistory", qFilter.toArray());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // No work is done after the transaction beyond the base class.
        super.endOperationTransaction(e);
    }

    /**
     * 清空关联spu表单中商品的信息，只清掉自动建spu里面的商品信息
     */
    private void clearSpuEntryGoods(BeginOperationTransactionArgs e) {
        // Goods ids are grouped by SPU number so that each SPU is loaded once. For example, goods
        // 10 and 11 with SPU number S1 give S1 → [10, 11]. Goods without an SPU number are
        // skipped.
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, List<Long>> spuMap = new HashMap<>(16);
        for (DynamicObject info : dataEntities) {
            String spuNumber = info.getString("spunumber");
            if (!StringUtils.isEmpty(spuNumber)) {
                List<Long> goodsIds = new ArrayList<>(16);
                if (null != spuMap.get(spuNumber)) {
                    goodsIds = spuMap.get(spuNumber);
                }
                goodsIds.add(info.getLong("id"));
                spuMap.put(spuNumber, goodsIds);
            }
        }
        if (spuMap.size() > 0) {
            // Only SPUs whose number is in the map are loaded.
            QFilter qFilter = new QFilter("number", "in", spuMap.keySet());
            //值为2的时候，是自动建spu的
            qFilter.and(new QFilter("origin", "=", "2"));
            String selectors = "spuskumapentry.goods,spuskumapentry.goods.id,number,"
                    + "spuskumapentry.skuname,spuskumapentry.taxprice,spuskumapentry.taxrateid,spuskumapentry.price,spuskumapentry.thumbnail,"
                    + "spuskumapentry.picture1,spuskumapentry.picture2,spuskumapentry.picture3,spuskumapentry.picture4,"
                    + "spuskumapentry.curr,spuskumapentry.taxtype,spuskumapentry.confirmstatus,"
                    + "spuskumapentry.entryresult,spuskumapentry.note,,spuskumapentry.content,spuskumapentry.specification,"
                    + "spuskumapentry.packinglist,spuskumapentry.guarantee,,spuskumapentry.content_tag,spuskumapentry.specification_tag,"
                    + "spuskumapentry.skunumber";
            // Only the listed entry fields are loaded, and these are the fields cleared below, so
            // the later save writes the blanked values.
            DynamicObject[] pmm_spus = BusinessDataServiceHelper.load("pmm_spu",
                    selectors,
                    qFilter.toArray());
            for (DynamicObject spu : pmm_spus) {
                DynamicObjectCollection entryCols = spu.getDynamicObjectCollection("spuskumapentry");
                String number = spu.getString("number");
                // The number read from each loaded SPU is looked up again to find the goods ids
                // that belong to it.
                if (null != spuMap.get(number)) {
                    List<Long> goodsIds = spuMap.get(number);
                    /*
                     * 只清空被删除商品所在的行，其余行保留
                     */
                    for (DynamicObject row : entryCols) {
                        // A row is cleared only when its goods reference is set and that goods
                        // item is being deleted. Rows of other goods in the same SPU keep their
                        // values.
                        if (null != row.get("goods") && goodsIds.contains(row.getLong("goods.id"))) {
                            //清空
                            row.set("goods", null);
                            row.set("skuname", null);
                            row.set("taxprice", null);
                            row.set("taxrateid", null);
                            row.set("price", null);
                            row.set("thumbnail", null);
                            row.set("picture1", null);
                            row.set("picture2", null);
                            row.set("picture3", null);
                            row.set("picture4", null);
                            row.set("curr", null);
                            row.set("taxtype", null);
                            // Unlike the other fields, the confirmation status is reset to "C"
                            // rather than null.
                            row.set("confirmstatus", "C");
                            row.set("entryresult", null);
                            row.set("note", null);
                            row.set("content", null);
                            row.set("specification", null);
                            row.set("packinglist", null);
                            row.set("guarantee", null);
                            row.set("content_tag", null);
                            row.set("specification_tag", null);
                            row.set("skunumber", null);
                        }
                    }
                }
            }
            // All loaded SPUs are saved together, including any that had no matching row.
            if (pmm_spus.length > 0) {
                SaveServiceHelper.save(pmm_spus);
            }
        }
    }
}
