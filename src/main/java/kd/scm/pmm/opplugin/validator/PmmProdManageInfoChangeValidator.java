/*
 * Checks products before an information change is started. Only products whose status equals the
 * audited value go on; the others fail at once with a message to edit directly. Audited products
 * are then checked against unfinished listing requests in pmm_prodaudit and against SPU bills
 * still selecting them. Each product is removed from idAndDynMap when reported, so it gets at most
 * one of these two errors.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 前置校验
 */
public class PmmProdManageInfoChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, ExtendedDataEntity> idAndDynMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String status = dynamicObject.getString("status");
            if (!BillStatusEnum.AUDIT.getVal().equals(status)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("未审核的数据无需走变更，请直接修改。",
                                "PmmProdManageInfoChangeValidator_0", "scm-pmm-opplugin", new Object[] {}));
            } else {
                idAndDynMap.put(dynamicObject.getLong("id"), extendedDataEntity);
            }
        }
        // 不允许存在未完结的上架申请单
        QFilter qFilter = new QFilter("entryentity.goods", "in", idAndDynMap.keySet());
        // cfmstatus A or E marks a request as unfinished; if several such requests hold the
        // product, remove lets only the first returned billno be reported.
        qFilter.and(new QFilter("cfmstatus", "in", Arrays.asList("A", "E")));
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("pmm_prodaudit",
                "billno,entryentity.goods goods", qFilter.toArray());
        for (DynamicObject prodRequest : prodRequests) {
            String billno = prodRequest.getString("billno");
            ExtendedDataEntity extendedDataEntity = idAndDynMap.remove(prodRequest.getLong("goods"));
            if (extendedDataEntity != null) {
                String msg = ResManager.loadKDString("存在未完结的上架申请单:%s，不允许发起变更。",
                        "PmmProdManageInfoChangeValidator_1", "scm-pmm-opplugin", new Object[] {});
                addErrorMessage(extendedDataEntity, String.format(msg, billno));
            }
        }
        // 是否存在进行中的spu单据
        QFilter spuQFilter = new QFilter("spuskumapentry.goods", "in", idAndDynMap.keySet());
        spuQFilter.and("status", "!=", "E");
        spuQFilter.and("spuskumapentry.confirmstatus", "!=", "B");
        // The SPU filter is status not E and mapping row not confirmed as B, and the DataSet is
        // closed by try-with-resources after the rows are read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pmm_spu",
                "id,number,spuskumapentry.goods goods", spuQFilter.toArray(), "id")) {
            dataSet.forEach(row -> {
                String number = row.getString("number");
                ExtendedDataEntity extendedDataEntity = idAndDynMap.remove(row.getLong("goods"));
                if (extendedDataEntity != null) {
                    String msg = ResManager.loadKDString(
                            "商品已被SPU“%s”选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。",
                            "PmmProdManageInfoChangeValidator_2", "scm-pmm-opplugin", new Object[] {});
                    addErrorMessage(extendedDataEntity, String.format(msg, number));
                }
            });
        }
    }

}
