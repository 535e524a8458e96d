/*
 * Validates protocol dates on save in two passes over the same data entities. The first pass
 * checks each entryentity1 row's price effect and invalid dates against the protocol's own effect
 * and invalid dates. The second pass gathers the renewal source ids from continueprobillno and
 * loads the audited sources from pmm_protocol in one query. It then requires each renewal's effect
 * date to fall after its source's invalid date. All problems are reported through addErrorMessage
 * on the entity; nothing is written.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;

public class PmmProtocolSaveValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Filled by the second loop over all entities, so a source shared by several renewals is
		// queried once.
		Set<Long> proIDSet = new HashSet<Long>(1024);
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject info = extendedDataEntity.getDataEntity();
			// Without both protocol dates there is no window to compare against, so the row checks
			// are skipped for this protocol. The renewal check below still runs for it.
			if (null == info.getDate("effectdate")||null == info.getDate("invaliddate")) {
				continue;
			}
			// Both sides go through the same DateUtil calls and are compared with the strict
			// after/before. For example, a price effect date on the same day as the protocol
			// effect date passes.
			Date effectdate = DateUtil.getDayStart(info.getDate("effectdate"));
			Date invaliddate = DateUtil.getEndDate(info.getDate("invaliddate"));
			DynamicObjectCollection entryentity1 = info.getDynamicObjectCollection("entryentity1");
			for (DynamicObject row : entryentity1) {
				// Rows with neither price date are left alone. A row with only one of them gets an
				// empty-date message for the missing one.
				if(null == row.getDate("priceeffectdate")&&null == row.getDate("priceinvaliddate"))
						continue;
				if (null != row.getDate("priceeffectdate")) {
					Date priceeffectdate = DateUtil.getDayStart(row.getDate("priceeffectdate"));
					if (priceeffectdate.after(invaliddate)) {
						String msg = ResManager.loadKDString("第{0}行分录价格生效日期不能晚于协议失效日期。",
								"PmmProtocolSaveValidator_2", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
						this.addErrorMessage(extendedDataEntity, msg);
						// This continue, and the one below, skip the invalid-date check for the
						// row, so a row with a bad effect date reports only that one problem.
						continue;
					} 
					else if (priceeffectdate.before(effectdate)) {
						String msg = ResManager.loadKDString("第{0}行分录价格生效日期不能早于协议生效日期。",
								"PmmProtocolSaveValidator_5", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
						this.addErrorMessage(extendedDataEntity, msg);
						continue;
					}
				} 
				else {
					String msg = ResManager.loadKDString("第{0}行分录价格生效日期不能为空。", "PmmProtocolSaveValidator_3",
							"scm-pmm-opplugin", new Object[] { row.getInt("seq") });
					this.addErrorMessage(extendedDataEntity, msg);
				}
				if (null !=  row.getDate("priceinvaliddate")) {
					// Same-day boundaries pass here too, because after and before are strict and
					// both dates come from DateUtil.getEndDate.
					Date priceinvaliddate = DateUtil.getEndDate(row.getDate("priceinvaliddate"));
					if (priceinvaliddate.after(invaliddate)) {
						String msg = ResManager.loadKDString("第{0}行分录价格失效日期不能晚于协议失效日期。",
								"PmmProtocolSaveValidator_1", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
						this.addErrorMessage(extendedDataEntity, msg);
					} 
					else if (priceinvaliddate.before(effectdate)) {
						String msg = ResManager.loadKDString("第{0}行分录价格失效日期不能早于协议生效日期。",
								"PmmProtocolSaveValidator_6", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
						this.addErrorMessage(extendedDataEntity, msg);
					}
				} 
				else {
					String msg = ResManager.loadKDString("第{0}行分录价格失效日期不能为空。", "PmmProtocolSaveValidator_4",
							"scm-pmm-opplugin", new Object[] { row.getInt("seq") });
					this.addErrorMessage(extendedDataEntity, msg);
				}
			}
		}
		
		//续签协议
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()){
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			if (null != dynamicObject && null != dynamicObject.getDynamicObject("continueprobillno")) {
				proIDSet.add(dynamicObject.getDynamicObject("continueprobillno").getLong("id"));
			}
		}
		// The source query runs only when at least one protocol in the batch is a renewal.
		if(proIDSet.size() > 0){
			Map<String,DynamicObject> srcProtocolMap = new HashMap<String,DynamicObject>(1024);
			QFilter  qFilter = new QFilter("id", "in", proIDSet);
			// Only sources with billstatus "C" are loaded. A renewal whose source has another
			// status finds no srcPro below and gets no message from this check.
			qFilter.and(new QFilter("billstatus", "=", "C"));
			DynamicObjectCollection priceprotocols = QueryServiceHelper.query("pmm_protocol",
	                "id,billno,effectdate,invaliddate",
	                qFilter.toArray());
			for (DynamicObject dyn : priceprotocols) {
	            // Keyed by the id as a string, matching the getString("id") lookup on
	            // continueprobillno further down.
	            srcProtocolMap.put(dyn.getString("id"), dyn);
	        }
		    for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()){
				DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
				if (null != dynamicObject.getDynamicObject("continueprobillno")) {
					DynamicObject srcPro = srcProtocolMap.get(dynamicObject.getDynamicObject("continueprobillno").getString("id"));
					if(null != srcPro){
						Date effectdate = null == dynamicObject.getDate("effectdate") ? null
								: DateUtil.getDayStart(dynamicObject.getDate("effectdate"));
						// A renewal without an effect date, or a source without an invalid date, gets the message.
						if(null != effectdate && null != srcPro.getDate("invaliddate")){
							Date invaliddate = DateUtil.getDayStart(srcPro.getDate("invaliddate"));
							// Both dates are at day start, so the time of day is ignored. For
							// example, a source invalid on the 30th rejects a renewal effective on
							// the 30th (compareTo is 0) and accepts one effective on the 31st.
							if(effectdate.compareTo(invaliddate) <= 0 ){
								String msg = ResManager.loadKDString("续签协议生效日期必须在原协议之后，请修改后重试。",
										"PmmProtocolSaveValidator_0", "scm-pmm-opplugin", new Object[] {  });
								this.addErrorMessage(extendedDataEntity, msg);
							}
						}
						else{
							String msg = ResManager.loadKDString("续签协议生效日期必须在原协议之后，请修改后重试。",
									"PmmProtocolSaveValidator_0", "scm-pmm-opplugin", new Object[] {  });
							this.addErrorMessage(extendedDataEntity, msg);
						}
						
					}
				}
			}
		}
	}
}
