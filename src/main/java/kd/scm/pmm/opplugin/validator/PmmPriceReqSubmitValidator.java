/*
 * Checks price-adjustment requests before submission. A bill whose cfmstatus is "D" is rejected.
 * So is one whose billstatus is neither "A" nor "D". For bills in status "A", each goods line is
 * matched against stored ent_pricerequest records pending confirmation (cfmstatus "A"). Then a map
 * shared across the whole batch records which bill first carried each goods, so a later bill or
 * line with the same goods is rejected.
 */
package kd.scm.pmm.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PmmPriceReqSubmitValidator  extends AbstractValidator {

	@Override
	public void validate() {
		// Maps goods primary key (as a string) to the bill number that first carried it. The map
		// is shared by all bills in the batch, so batch order decides which bill gets blamed.
		Map<String,String> prodmap = new HashMap<String,String> ();
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject priceReqBill = rowDataEntity.getDataEntity();
			//审核不同意的单据，不能重新提交
			if(null != priceReqBill.getString("cfmstatus") && priceReqBill.getString("cfmstatus").equals("D")) {
				this.addErrorMessage(rowDataEntity,
						ResManager.loadKDString("不同意的调价申请不允许再次提交。", "PmmPriceReqSubmitValidator_0", "scm-pmm-opplugin", new Object[0]));
			}else if (!priceReqBill.getString("billstatus").equals("A") && !priceReqBill.getString("billstatus").equals("D")) {
				this.addErrorMessage(rowDataEntity,
						ResManager.loadKDString("此单据已提交，不允许再次提交。", "PmmPriceReqSubmitValidator_1", "scm-pmm-opplugin", new Object[0]));
			} else if(null == priceReqBill.getString("cfmstatus") || !priceReqBill.getString("cfmstatus").equals("D")) {
				//未审核判断单据中的商品是否有待审批的调价申请
				if(priceReqBill.getString("billstatus").equals("A")) {
					DynamicObjectCollection col = priceReqBill.getDynamicObjectCollection("entryentity");
					for (int i = 0; i<col.size();i++) {
						DynamicObject entry=col.get(i);
						DynamicObject prod = entry.getDynamicObject("goods");
						if(null != prod && null != prod.getPkValue()) {
							QFilter prodfilter = new QFilter("entryentity.goods", "=", prod.getPkValue());
							QFilter statusfilter = new QFilter("cfmstatus", "=","A");
							// Runs one database load per goods line. A line whose goods has any
							// stored request with cfmstatus A gets its own message.
							DynamicObject[] pendingPriceReqs = BusinessDataServiceHelper.load("ent_pricerequest", "id", new QFilter[] { prodfilter,statusfilter });
							if(null != pendingPriceReqs && pendingPriceReqs.length > 0) {
								this.addErrorMessage(rowDataEntity,
										MessageFormat.format(ResManager.loadKDString("商品{0}有待审批的调价申请，不能再次提起调价申请。", "PmmPriceReqSubmitValidator_2", "scm-pmm-opplugin", new Object[0]),prod.getString("number")));
							}
						}
					}
					
				}
				// This duplicate check runs for both A and D bills.
				DynamicObjectCollection entries=priceReqBill.getDynamicObjectCollection("entryentity");
				for (int i = 0; i<entries.size();i++) {
					DynamicObject entry=entries.get(i);
					DynamicObject prod = entry.getDynamicObject("goods");
					if(null != prod) {
						// Example: bill X has goods 100, so prodmap becomes {"100": "X"}. Bill Y
						// with goods 100 then gets a message naming Y, X and the goods number. Two
						// lines with the same goods inside X trip the same message with X named
						// twice.
						String prodid = prod.getPkValue().toString();
						if(null != prodmap && null != prodmap.get(prodid)) {
							this.addErrorMessage(rowDataEntity,
									MessageFormat.format(ResManager.loadKDString("单据“{0}”和单据“{1}”有相同的商品“{2}”，不能同时提交。", "PmmPriceReqSubmitValidator_3", "scm-pmm-opplugin", new Object[0]), priceReqBill.getString("billno"), prodmap.get(prodid), prod.getString("number")));
						}else {
							prodmap.put(prodid, priceReqBill.getString("billno"));
						}
					}
				}
			}
		}
	}

}
