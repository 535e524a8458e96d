/*
 * Rejects goods whose barcode repeats another goods record of the same supplier, or a barcode
 * waiting in an unconfirmed goods change bill. It runs only under the default mall version. The
 * barcodes and supplier ids of the batch are collected first. One query against pmm_prodmanage and
 * one against pmm_prodchange_manage are then each checked against every entity. The two checks are
 * independent, so one entity can get an error from each.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MalOrderUtil;

public class PmmGoodsBarcodeValidator extends AbstractValidator{

	@Override
	public void validate() {
		//校验商品条形码是否已经存在
		Set<String> barcodeset = new HashSet<>(1024);
		// supIdSet gathers the suppliers of entities that have a barcode. It and barcodeset serve
		// as the in filters of both queries.
		Set<Long> supIdSet = new HashSet<>(1024);
		ExtendedDataEntity[] dataEntities = this.getDataEntities();		
		boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
		if (!defaultMalVersion) return;
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			if (StringUtils.isEmpty(dynamicObject.getString("barcode"))) {
				continue;
			}
			barcodeset.add(dynamicObject.getString("barcode"));
			// The supplier is read from supplier_id when the reference object is not loaded, and
			// from supplier.id otherwise. Both checks below repeat the same choice.
			if (null == dynamicObject.get("supplier")) {
				supIdSet.add(dynamicObject.getLong("supplier_id"));
			} else {
				supIdSet.add(dynamicObject.getLong("supplier.id"));
			}
		}
		if (barcodeset.size() > 0) {
			DynamicObjectCollection pmmProds;
			Map<String, List<DynamicObject>> barcodeMap = new HashMap<>(1024);
			// Barcode and supplier are filtered separately, so a row may match a batch barcode
			// under another batch entity's supplier. The supplier comparison below removes those
			// rows.
			QFilter qFilter = new QFilter("barcode", "in", barcodeset);
			qFilter.and(new QFilter("supplier.id", "in", supIdSet));
			pmmProds = QueryServiceHelper.query("pmm_prodmanage", "id,supplier,number,origin,barcode",
					qFilter.toArray());
			if (pmmProds.size() > 0) {
				// Rows are grouped by barcode, so each entity scans only the products with its own
				// barcode. Rows with an empty barcode are dropped.
				for (DynamicObject row : pmmProds) {
					String barcode = row.getString("barcode");
					if (StringUtils.isEmpty(barcode)) {
						continue;
					}
					List<DynamicObject> prods = new ArrayList<>(1024);
					if (null != barcodeMap.get(barcode)) {
						prods = barcodeMap.get(barcode);
					}
					prods.add(row);
					barcodeMap.put(barcode, prods);
				}
				if (barcodeMap.size() > 0) {
					// Entities without a barcode find no list here, because empty barcodes never
					// enter barcodeMap.
					for (ExtendedDataEntity extendedDataEntity : dataEntities) {
						DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
						String barcode = dynamicObject.getString("barcode");
						long id = dynamicObject.getLong("id");
						long supId = 0;
						if (null == dynamicObject.get("supplier")) {
							supId = dynamicObject.getLong("supplier_id");
						} else {
							supId = dynamicObject.getLong("supplier.id");
						}
						if (null != barcodeMap.get(barcode)) {
							List<DynamicObject> prods = barcodeMap.get(barcode);
							for (DynamicObject row : prods) {
								long tarSupId = row.getLong("supplier");
								String origin = row.getString("origin");
								long tarId = row.getLong("id");
								// A product is a conflict only if it is another record (different
								// id) of the same supplier. The origin decides the message: "2"
								// gets PmmGoodsBarcodeValidator_0, and any other value gets _1.
								// The break limits this check to one error per entity.
								if (id != tarId) {
									if (supId == tarSupId) {
										if ("2".equals(origin)) {
											this.addErrorMessage(extendedDataEntity,
													ResManager.loadKDString("\u5df2\u5b58\u5728\u76f8\u540c\u6761\u5f62\u7801\u7684\u5546\u54c1\u201c{0}\u201d\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u3002",
															"PmmGoodsBarcodeValidator_0",
															"scm-pmm-opplugin",
															new Object[] { row.getString("number") }));
											break;
										} else {
											this.addErrorMessage(extendedDataEntity,
													ResManager.loadKDString("\u5df2\u5b58\u5728\u76f8\u540c\u6761\u5f62\u7801\u7684\u5546\u54c1\u201c{0}\u201d\uff0c\u8bf7\u8054\u7cfb\u4f9b\u5e94\u5546\u67e5\u8be2\u5904\u7406\u3002",
															"PmmGoodsBarcodeValidator_1",
															"scm-pmm-opplugin",
															new Object[] { row.getString("number") }));
											break;
										}

									}

								}

							}
						}
					}
				}
			}

			// 校验条形码是否与未确认的商品变更单重复
			Map<String, String> prodchangeMap = new HashMap<>(1024);
			// A change bill matches when one of its entry rows changes the barcode field to a
			// batch barcode, for a batch supplier, with cfmstatus A or empty. The two status
			// alternatives form one filter before being joined with and.
			QFilter changeQFilter = new QFilter("entryentity.fieldname", "=", "barcode");
			changeQFilter.and(new QFilter("supplier.id", "in", supIdSet));
			changeQFilter.and(new QFilter("entryentity.newvalue", "in", barcodeset));
			changeQFilter.and(new QFilter("cfmstatus", "=", "A").or(new QFilter("cfmstatus", "=", "")));
			DynamicObjectCollection pmmProdChanges = QueryServiceHelper.query("pmm_prodchange_manage",
					"billno,supplier,entryentity.newvalue", changeQFilter.toArray());
			if (pmmProdChanges.size() > 0) {
				for (DynamicObject row : pmmProdChanges) {
					// The key is the supplier id text followed by the barcode; for example,
					// supplier 100 with barcode 690 gives 100690. When several bills share a key,
					// the last row read keeps its billno.
					prodchangeMap.put(row.getString("supplier") + row.getString("entryentity.newvalue"),
							row.getString("billno"));
				}
			}
			if (prodchangeMap.size() > 0) {
				for (ExtendedDataEntity extendedDataEntity : dataEntities) {
					DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
					if (StringUtils.isEmpty(dynamicObject.getString("barcode"))) {
						continue;
					} else {
						String barcode = dynamicObject.getString("barcode");
						String supplierId = "";
						if (null == dynamicObject.get("supplier")) {
							supplierId = dynamicObject.getString("supplier_id");
						} else {
							supplierId = dynamicObject.getString("supplier.id");
						}
						// The key is built the same way as above. Unlike the product check, no id
						// comparison is made, so any matching unconfirmed bill is reported.
						String changeBillno = prodchangeMap.get(supplierId + barcode);
						if (null != changeBillno) {
							this.addErrorMessage(extendedDataEntity,
									ResManager.loadKDString("\u5546\u54c1\u6761\u5f62\u7801\u201c{0}\u201d\u4e0e\u5546\u54c1\u53d8\u66f4\u5355\u201c{1}\u201d\u7ef4\u62a4\u7684\u6761\u5f62\u7801\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002",
											"PmmGoodsBarcodeValidator_2", "scm-pmm-opplugin",
											new Object[] { barcode, changeBillno }));
						}
					}

				}
			}
		}
		
	}
	

	   
}
