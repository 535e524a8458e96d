/*
 * Decides whether each protocol may be unaudited. It first collects all protocol ids and runs one
 * query each against pmm_prodaudit (protocolid) and pmm_prodpool (protocol) to find protocols
 * referenced downstream. Each protocol is then checked in turn: being referenced, being terminated
 * (protocolstatus "D"), or having prosource "2"/"3" with protocolstatus "C" each fail at once with
 * continue. The rest must match a status pattern that depends on issrm. So each protocol receives
 * at most one message.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 反审核校验
 */
public class PmmProtocolUnAuditValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Ids of every protocol in the batch, used to fetch all downstream references in two
		// queries rather than one per protocol.
		Set<Long> idSet = new HashSet<Long>(1024);
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			idSet.add(dynamicObject.getLong("id"));
		}
		
		//判断是否被下游单据引用,若是则不能进行反审核操作
		Set<Long> containIdSet = new HashSet<Long>(1024);
		QFilter qFilter = new QFilter("protocolid", "in", idSet);
		DynamicObjectCollection prodaudits = QueryServiceHelper.query("pmm_prodaudit",
                "protocolid,id",
                qFilter.toArray());
		for (DynamicObject info : prodaudits) {
			// The protocolid value is handled both as a plain Long and as a referenced object, and
			// either form is reduced to a Long id before being added.
			if(info.get("protocolid") instanceof Long) {
				containIdSet.add(Long.valueOf(String.valueOf(info.get("protocolid"))));
			} else {
				containIdSet.add(info.getDynamicObject("protocolid").getLong("id"));
			}
        }
		
		//判断是否被下游单据引用,若是则不能进行反审核操作
        qFilter = new QFilter("protocol", "in", idSet);
		DynamicObjectCollection prodpools = QueryServiceHelper.query("pmm_prodpool",
                "protocol,id",
                qFilter.toArray());
		for (DynamicObject info : prodpools) {
			// Same two-form handling as above for the protocol field of pmm_prodpool, merged into
			// the same set.
			if(info.get("protocol") instanceof Long) {
				containIdSet.add(Long.valueOf(String.valueOf(info.get("protocol"))));
			} else {
				containIdSet.add(info.getDynamicObject("protocol").getLong("id"));
			}
        }

		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject dataEntityObject = dataEntity.getDataEntity();

			// The reference check runs first, so a referenced protocol gets only this message,
			// whatever its statuses.
			if(containIdSet.contains(dataEntityObject.getLong("id"))) {
				String msg = ResManager.loadKDString("协议已被下游单据引用，不支持反审核操作。", "PmmProtocolUnAuditValidator_0",
                        "scm-pmm-opplugin", new Object[0]);
				addErrorMessage(dataEntity, msg);
				continue;
			}
			Boolean issrm = dataEntityObject.getBoolean("issrm");
			String protocolstatus = dataEntityObject.getString("protocolstatus");
			String confirmstatus = dataEntityObject.getString("confirmstatus");
			String prosource = dataEntityObject.getString("prosource");
			//已终止，不允许反审核
			if("D".equals(protocolstatus)){
				String msg = ResManager.loadKDString("单据已终止，不允许反审核。", "PmmProtocolUnAuditValidator_4",
                        "scm-pmm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, msg);
				continue;
			}
			//来源为2、3且已失效的协议不允许反审核
			if(("2".equals(prosource) || "3".equals(prosource)) && "C".equals(protocolstatus)){
				String msg = ResManager.loadKDString("协议来源单据已失效，不允许反审核。", "PmmProtocolUnAuditValidator_3",
                        "scm-pmm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, msg);
				continue;
			}
			if(issrm){
				// For SRM protocols only two combinations pass: protocolstatus "A" with
				// confirmstatus "B", or an empty protocolstatus with confirmstatus "D". For
				// example, "A" with "D" fails.
				if(!("A".equals(protocolstatus)&&"B".equals(confirmstatus))&&!(""
						.equals(protocolstatus)&&"D".equals(confirmstatus))){
					String msg = ResManager.loadKDString("仅支持对已审核未生效且待确认的协议执行反审核操作。", "PmmProtocolUnAuditValidator_1",
	                        "scm-pmm-opplugin", new Object[0]);
	                addErrorMessage(dataEntity, msg);
				}
			}
			else{
				// Non-SRM protocols only need confirmstatus "A". Their protocolstatus is not
				// looked at beyond the "D" and "C" cases above.
				if(!"A".equals(confirmstatus)){
					String msg = ResManager.loadKDString("仅支持对已审核未生效的协议进行反审核。", "PmmProtocolUnAuditValidator_2",
	                        "scm-pmm-opplugin", new Object[0]);
	                addErrorMessage(dataEntity, msg);
				}
			}
		}
	}
}
