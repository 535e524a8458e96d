/*
 * For each surcharge scheme in the operation, looks in pmm_prodmanage for records whose
 * surchargeid matches the scheme id. If any exist, it adds a message naming the scheme number
 * through addMessage. The message is built with MessageFormat rather than through ResManager's own
 * arguments.
 */
package kd.scm.pmm.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 附加费删除时校验是否被引用
 * 
 */
public class PmmSurChargeValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (final ExtendedDataEntity dataEntity : this.dataEntities) {
			StringBuilder errorMsg = new StringBuilder();
			final DynamicObject dyo = dataEntity.getDataEntity();
			Long id = dyo.getLong("id");
			String number = dyo.getString("number");
			// One query is issued per entity, so a batch of n schemes costs n queries.
			if(checkAlloted(id)){
				errorMsg.append(MessageFormat.format(ResManager.loadKDString("方案{0}在商品上存在引用，不能删除。", "PmmSurChargeValidator_0",
						"scm-pmm-opplugin", new Object[0]),
						number));
			}
			if(errorMsg.length()>0){
				this.addMessage(dataEntity, errorMsg.toString());
			}
			
		}
	}

	private boolean checkAlloted(Long id) {
		// The id is turned into text for a "match" filter on surchargeid. Only whether any row
		// comes back matters; the selected fields are not read.
		QFilter filters = new QFilter("surchargeid", "match", String.valueOf(id));
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pmm_prodmanage", "id,supplier",
				new QFilter[] { filters });
		if (dyoCol.size() > 0) {
			return true;
		}
		return false;
	}
}
