/*
 * Checks goods barcodes when a goods record is audited, skipping records whose biztype is "2". A
 * first pass collects every barcode and supplier id, a barcode-to-goods-numbers map per record,
 * and the goods ids per record. A second pass reports any barcode that maps to more than one goods
 * number inside one record. A third pass queries stored pmm_prodmanage goods by barcode and
 * supplier and groups them by supplier and barcode. For each entry row, it reports every stored
 * goods with the same barcode that is not one of the record's own goods.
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

/**
 * 商品审核时，商品的条形码检查器。 <br>
 * 1. 本次提交的多行，存在重复条形码，给出问题商品<br>
 * 2. 本次提交的行（行A）的条形码在系统里存在，给出问题商品的编码
 * <ul><li> 在同一供应商下 </li></ul>
 * 
 *
 */
public class PmmProdAuditBarcodeValidator extends AbstractValidator {

	@Override
	public void validate() {

		// May hold the same barcode more than once; it only feeds the in filter.
		List<String> barcodes = new ArrayList<>(1024);
		Set<Long> supIds = new HashSet<>(1024);
		Map<Long, Map<String, Set<String>>> prodId_BarcodeMap = new HashMap<>(1024);
		Map<Long, Set<Long>> prodId_goodsIdMap = new HashMap<>(1024);
		for (final ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			long id = dataEntity.getLong("id");
			if (!"2".equals(dataEntity.getString("biztype"))) {
				// Built per record, so a barcode shared by two different records in one batch is
				// not caught by the second pass.
				Map<String, Set<String>> barcodeMap = new HashMap<>(1024);
				DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
				Set<Long> goodsSet = new HashSet<>(1024);
				for (DynamicObject row : entrys) {
					if (null != row.getDynamicObject("goods")
							&& !StringUtils.isEmpty(row.getString("barcode"))) {
						String barcode = row.getString("barcode");
						// 分别收集条形码和供应商id
						barcodes.add(barcode);
						supIds.add(dataEntity.getLong("supplier.id"));
						Set<String> goodsNumberSet = new HashSet<>(1024);
						// Goods numbers go into a set, so two rows with the same goods number and
						// barcode count once. Example: rows (G1, "690") and (G2, "690") give
						// {"690": {G1, G2}}, which the second pass reports.
						if (null != barcodeMap.get(barcode)) {
							goodsNumberSet = barcodeMap.get(barcode);
						}
						goodsNumberSet.add(row.getDynamicObject("goods").getString("number"));
						barcodeMap.put(barcode, goodsNumberSet);
						goodsSet.add(row.getDynamicObject("goods").getLong("id"));
					}
				}

				// Records with no usable rows still get empty entries, so the later lookups find
				// them.
				prodId_goodsIdMap.put(id, goodsSet);
				prodId_BarcodeMap.put(dataEntity.getLong("id"), barcodeMap);
			}
		}

		// 本次提交的行之间，分录之间
		StringBuilder stringBuilder = new StringBuilder();
		for (final ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			Map<String, Set<String>> barcodeMap = prodId_BarcodeMap.get(dataEntity.getLong("id"));
			if (null != barcodeMap) {
				for (Map.Entry<String, Set<String>> entry : barcodeMap.entrySet()) {
					// 本次提交的行之间重复的条形码
					if (entry.getValue().size() > 1) {
						// Cleared for each conflicting barcode, since one builder is reused across
						// all records.
						stringBuilder.setLength(0);
						for (String goodsNumber : entry.getValue()) {
							stringBuilder.append(goodsNumber).append(',');
						}
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("商品条形码“{0}”存在冲突的商品“{1}”。",
										"PmmProdAuditBarcodeValidator_3", "scm-pmm-opplugin",
										new Object[] { entry.getKey(),
												stringBuilder.subSequence(0, stringBuilder.toString().length() - 1) }));
					}
				}
			}
		}
		// 本次提交的行与库中的，分录与库中的
		if (barcodes.size() > 0) {
			QFilter qFilter = new QFilter("barcode", "in", barcodes);
			// The filter can return a stored goods of one supplier carrying another supplier's
			// barcode. Lookups below go through each record's own supplier, so such rows are never
			// matched against the wrong record.
			qFilter.and(new QFilter("supplier", "in", supIds));
			String selectors = "id,barcode,supplier,origin,number,status";
			DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", selectors,
					qFilter.toArray());
			Map<Long, Map<String, List<DynamicObject>>> sup_BarcodeMap = new HashMap<>(1024);
			for (DynamicObject info : prods) {
				Long supId = info.getLong("supplier");
				String barcode = info.getString("barcode");
				Map<String, List<DynamicObject>> barcode_goodMap = new HashMap<>(1024);
				if (null != sup_BarcodeMap.get(supId)) {
					barcode_goodMap = sup_BarcodeMap.get(supId);
				}
				// Every stored goods of the supplier with the barcode is kept.
				barcode_goodMap.computeIfAbsent(barcode, k -> new ArrayList<>()).add(info);

				sup_BarcodeMap.put(supId, barcode_goodMap);
			}
			// 供应商和条形码的重复
			if (sup_BarcodeMap.size() > 0) {
				for (final ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
					final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
					// The record's supplier selects its bucket. Records whose supplier had no
					// stored match are skipped.
					long supId = dataEntity.getLong("supplier.id");
					Map<String, List<DynamicObject>> barcode_goodMap = sup_BarcodeMap.get(supId);
					if (null == barcode_goodMap) {
						continue;
					}
					// Biztype-2 records are not in the map, so they have no goods of their own here.
					Set<Long> goodsSet = prodId_goodsIdMap.getOrDefault(dataEntity.getLong("id"), new HashSet<>());
					for (DynamicObject row : entrys) {
						// 库中的商品分录：
						if (null != row.getDynamicObject("goods")
								&& !StringUtils.isEmpty(row.getString("barcode")) && null != barcode_goodMap
								.get(row.getString("barcode"))) {
							for (DynamicObject prod : barcode_goodMap.get(row.getString("barcode"))) {
								Long goodsId = prod.getLong("id");
								String status = prod.getString("status");// 商品状态
								String origin = prod.getString("origin");// 商品来源
								String prodNum = prod.getString("number");
								// Excludes the row's own goods and any goods in the same record,
								// so re-auditing stored goods with unchanged barcodes passes.
								// Example: a row with goods 5 and barcode "X", and stored goods 5
								// and 7 both with "X": goods 5 is skipped and goods 7 is reported.
								if (row.getDynamicObject("goods").getLong("id") != goodsId.longValue()
										&& !goodsSet.contains(goodsId)) {
									// Status C is checked first. Only goods not in status C are
									// split by origin 1 versus any other origin.
									if (status.equals("C")) {
										this.addErrorMessage(extendedDataEntity,
												ResManager.loadKDString("商品编码“{0}”与已有商品“{1}”的条形码冲突。",
														"PmmProdAuditBarcodeValidator_0", "scm-pmm-opplugin",
														new Object[] {
																row.getDynamicObject("goods").getString("number"),
																prodNum }));
									} else if (origin.equals("1")) {
										this.addErrorMessage(extendedDataEntity,
												ResManager.loadKDString("商品编码“{0}”与已有供应商端暂存的商品“{1}”的条形码冲突。",
														"PmmProdAuditBarcodeValidator_1", "scm-pmm-opplugin",
														new Object[] {
																row.getDynamicObject("goods").getString("number"),
																prodNum }));
									} else {
										this.addErrorMessage(extendedDataEntity,
												ResManager.loadKDString("商品编码“{0}”与已有采购端暂存的商品“{1}”的条形码冲突。",
														"PmmProdAuditBarcodeValidator_2", "scm-pmm-opplugin",
														new Object[] {
																row.getDynamicObject("goods").getString("number"),
																prodNum }));
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
