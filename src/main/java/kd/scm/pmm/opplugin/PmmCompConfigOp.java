/*
 * Keeps a single pmm_compconfig record enabled: on the enable operation it accepts only one
 * selected record and, before the transaction, turns off every record that is currently enabled.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PmmCompConfigOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("enable");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Other operation keys pass through untouched.
		if(e.getOperationKey().equals("enable")) {
			final DynamicObject[] selectDyns = e.getDataEntities();
			if(selectDyns.length > 1) {
				e.setCancelMessage(
						ResManager.loadKDString("请选择一条数据。", "PmmCompConfigOp_0", "scm-pmm-opplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// 启用前先停用当前已启用的配置
			DynamicObject[] dyns = BusinessDataServiceHelper.load("pmm_compconfig", "enable", new QFilter[] { new QFilter("enable", "=", "1") });
			for (DynamicObject dyn : dyns) {
				dyn.set("enable", "0");
			}
			// The records switched off here are saved at once with SaveServiceHelper, separately
			// from the enable operation's own save.
			SaveServiceHelper.save(dyns);
		}
		
	}

}
