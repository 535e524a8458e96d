// Stand-in for the host platform's kd.bos.form.plugin.impt.BatchImportPlugin: imports bills in a batch. beforeSave lets a
// plug-in check and drop bills; save saves each remaining bill through the entity's save operation and returns, per bill,
// a map with "success" (and "id" or "message").
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Records;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    protected ImportContext ctx;

    /** Called by the host before the bills are handed in. */
    public void initialize(ImportContext context) {
        this.ctx = context;
    }

    /** Called by the host: beforeSave, then save. */
    public ApiResult importBills(List<ImportBillData> billDatas, ImportLogger logger) {
        beforeSave(billDatas, logger);
        return save(billDatas, logger);
    }

    /** Whether the bills are saved as one batch; the platform imports row by row otherwise. */
    protected boolean isForceBatch() {
        return false;
    }

    /** The platform checks nothing here; plug-ins check and drop bills. */
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> billDatas, ImportLogger logger) {
        List<Map<String, Object>> results = new ArrayList<>();
        boolean allSaved = true;
        for (ImportBillData billData : billDatas) {
            Map<String, Object> billResult = new LinkedHashMap<>();
            billResult.put("rowIndex", billData.getStartIndex());
            String message = null;
            try {
                DynamicObject record = Records.fromImport(ctx.getEntityName(), billData.getData());
                OperationResult result = OperationServiceHelper.executeOperate("save", ctx.getEntityName(),
                        new DynamicObject[] {record}, OperateOption.create());
                if (result.isSuccess()) {
                    billResult.put("id", record.getPkValue());
                } else {
                    StringBuilder text = new StringBuilder();
                    for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                        text.append(text.length() == 0 ? "" : "; ").append(info.getMessage());
                    }
                    message = text.toString();
                }
            } catch (IllegalArgumentException e) {
                message = e.getMessage();
            }
            billResult.put("success", message == null);
            if (message != null) {
                billResult.put("message", message);
                logger.log(billData.getStartIndex(), message).fail();
                allSaved = false;
            }
            results.add(billResult);
        }
        return new ApiResult(allSaved, null, results);
    }
}
