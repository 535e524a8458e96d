/*
 * Guards the audit and enable operations of pmm_bizconfig. The request is cancelled when more than
 * one record is selected, or when a record already exists that is enabled and in status "C". Other
 * operation keys pass through untouched.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.ORMUtil;

/**
 * 商城业务配置操作插件，限制启用和审核，只允许存在一条
 */
public class PmmBizconfigAuditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("enable");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		if((e.getOperationKey().equals("audit")) || (e.getOperationKey().equals("enable"))) {
			//单行操作
			if (e.getDataEntities().length > 1) {
				  e.setCancelMessage(ResManager.loadKDString("只能选择一条商城业务配置操作。",
						  "PmmBizconfigAuditOp_0", "scm-pmm-opplugin", new Object[0]));
				  e.setCancel(true);
				  return;
			}
			//只能启用一条
			Map<String, Map<String, Object>> params = new HashMap<>(2);
			Map<String, Object> enable = new HashMap<>(1);
			enable.put("=","1");
			Map<String, Object> status = new HashMap<>(1);
			status.put("=","C");
			params.put("enable", enable);
			params.put("status", status);
			DynamicObject[] dyns = ORMUtil.load("pmm_bizconfig","enable",params);
			// One existing match is enough to cancel the operation.
			if(dyns.length >= 1) {
				e.setCancelMessage(ResManager.loadKDString("只能启用一条商城业务配置。",
						"PmmBizconfigAuditOp_1", "scm-pmm-opplugin", new Object[0]));
				e.setCancel(true);
			}
		}
	}
}
