/*
 * Saves product master data and, when the save came from product management, submits the saved
 * records straight away. onPreparePropertys makes sure id is loaded, and
 * afterExecuteOperationTransaction collects those ids and runs submit on pmm_spu with selected
 * option variables copied over.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * desc: 商品主数据保存服务
 */
public class PmmProdSpuSaveOp extends AbstractOperationServicePlugIn {

    /**
     * id is required because afterExecuteOperationTransaction reads it from each saved entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 来源为商品管理时，保存后触发提交
        Set<Long> idSet = new HashSet<>(16);
        // The set drops duplicate ids before they are passed to submit.
        for (DynamicObject row : dataEntities) {
            idSet.add(row.getLong("id"));
        }
        OperateOption option = this.getOption();
        // Without a source variable, or with any other source, the save ends without a submit.
        if (option.containsVariable("source")) {
            String source = option.getVariableValue("source");
            if ("pmm_prodmanage".equals(source)) {
                OperateOption submitOp = OperateOption.create();
                // ishasright is forced to true and isStrict to false, while source, updatefield,
                // goodsId and operate pass through from the save.
                submitOp.setVariableValue("ishasright", String.valueOf(true));
                submitOp.setVariableValue("isStrict", String.valueOf(false));
                submitOp.setVariableValue("source", source);
                submitOp.setVariableValue("updatefield", option.getVariableValue("updatefield"));
                submitOp.setVariableValue("goodsId", option.getVariableValue("goodsId"));
                submitOp.setVariableValue("operate", option.getVariableValue("operate"));
                OperationServiceHelper.executeOperate("submit", "pmm_spu", idSet.toArray(new Object[0]), submitOp);
            }
        }
    }
    /**
     * Only delegates to the base implementation.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
