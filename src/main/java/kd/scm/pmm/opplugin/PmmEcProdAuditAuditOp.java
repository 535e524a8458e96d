/*
 * Before the audit transaction starts, pushes audited e-commerce product requests out to the mall
 * goods records. Each request's biztype picks the path. Goods from biztype "1" requests run
 * "mallupload" on their pbd_mallgoods_status records and then "save" on their pbd_mallgoods_price
 * records. Goods from biztype "2" requests run "malldownload" on their status records. All nested
 * operations share one option that turns off strict mode and the rights check, and check turns the
 * first failed result into an exception.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @program: PmmEcProdAuditAuditOp
 * @description: 电商商品审核执行事务
 */
public class PmmEcProdAuditAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // beforeExecuteOperationTransaction reads biztype and each entry's goods.id, so these
        // fields must be loaded here or they would be missing from the data entities.
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("goods.id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //上传使用上传操作，下载使用下载操作
        DynamicObject[] dataEntities = e.getDataEntities();
        // The sets merge goods that repeat across requests or entries, so each goods id is queried
        // and processed once. A request whose biztype is neither "1" nor "2" adds nothing.
        Set<Long> uploadGoodsIdSet=new HashSet<>(1024);
        Set<Long> downloadGoodsIdSet=new HashSet<>(1024);
        for (DynamicObject dataEntity : dataEntities) {
            String biztype = dataEntity.getString("biztype");
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                long goodsId = entry.getLong("goods.id");
                if("1".equals(biztype)){
                    uploadGoodsIdSet.add(goodsId);
                }
                if("2".equals(biztype)){
                    downloadGoodsIdSet.add(goodsId);
                }
            }
        }
        // This one option is reused for every nested operation below.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));

        if(!uploadGoodsIdSet.isEmpty()){
            Set<Long> uploadStatusIdSet=new HashSet<>(uploadGoodsIdSet.size());
            // Status records are matched by their mallgoods reference, so one goods id can yield
            // several status ids, and every one of them is passed to the upload operation.
            try(DataSet uploadDs= QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pbd_mallgoods_status","id",
                    new QFilter[]{new QFilter("mallgoods.id","in",uploadGoodsIdSet)},null)){
                for(Row row:uploadDs){
                    uploadStatusIdSet.add(row.getLong("id"));
                }
                OperationResult uploadResult=OperationServiceHelper.executeOperate(
                        "mallupload",
                        "pbd_mallgoods_status",
                        uploadStatusIdSet.toArray(),
                        option);
                // A failed upload throws here, so the price save below does not run for this
                // audit.
                check(uploadResult);
            }
            // Price records are selected with the same goods ids and re-saved only after the
            // upload has passed check.
            Set<Long> uploadPriceIdSet=new HashSet<>(uploadGoodsIdSet.size());
            try(DataSet uploadPriceDs= QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pbd_mallgoods_price","id",
                    new QFilter[]{new QFilter("mallgoods.id","in",uploadGoodsIdSet)},null)){
                for(Row row:uploadPriceDs){
                    uploadPriceIdSet.add(row.getLong("id"));
                }
                OperationResult priceSaveResult=OperationServiceHelper.executeOperate(
                        "save",
                        "pbd_mallgoods_price",
                        uploadPriceIdSet.toArray(),
                        option);
                check(priceSaveResult);
            }
        }


        if(!downloadGoodsIdSet.isEmpty()){
            Set<Long> downloadStatusIdSet=new HashSet<>(1024);
            // The download path mirrors the upload status step, but it runs "malldownload" and has
            // no price save.
            try(DataSet downloadDs= QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pbd_mallgoods_status","id",
                    new QFilter[]{new QFilter("mallgoods.id","in",downloadGoodsIdSet)},null)){
                for(Row row:downloadDs){
                    downloadStatusIdSet.add(row.getLong("id"));
                }
                OperationResult downloadResult=OperationServiceHelper.executeOperate(
                        "malldownload",
                        "pbd_mallgoods_status",
                        downloadStatusIdSet.toArray(),
                        option);
                check(downloadResult);

            }
        }

    }
    /**
     * A successful result passes silently. A failed one throws a KDBizException carrying the first
     * error or validation message, or the result's own message when that list is empty.
     */
    private void check(OperationResult operationResult){
        if (!operationResult.isSuccess()) {
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                throw new KDBizException(operationResult.getMessage());
            }
            throw new KDBizException(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
        }
    }
}
