/*
 * Checks each protocol in the operation so that, unless it is flagged differentarea or has purmode
 * "1", its entryentity collection holds at least one row and every row has an orgname. Each
 * failure is attached to its own entity as an error message.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PmmProtocolOrgEntryValidator extends AbstractValidator{
	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			// Protocols flagged differentarea, or with purmode "1", skip the organisation range
			// check entirely, even with an empty entry.
			if (dynamicObject.getBoolean("differentarea") || "1".equals(dynamicObject.getString("purmode"))){
				continue;
			}
			DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
			if(entryCol.size() == 0){
				String msg = ResManager.loadKDString("采购组织范围不能为空。", "PmmProtocolOrgEntryValidator_0",
						"scm-pmm-opplugin", new Object[0]);
				this.addErrorMessage(extendedDataEntity, msg);
			}
			else{
				for (DynamicObject row : entryCol) {
					// Each blank row adds its own message carrying that row's seq, so two blank
					// rows give two errors on the same protocol.
					if (null == row.getDynamicObject("orgname")) {
						int seq = row.getInt("seq");
						String msg = ResManager.loadKDString("采购组织范围第{0}行不能为空。",
								"PmmProtocolOrgEntryValidator_1", "scm-pmm-opplugin", new Object[] { seq });
						this.addErrorMessage(extendedDataEntity, msg);
					}
				}
			}
		}
	}
}
