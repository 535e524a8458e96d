/*
 * Rejects un-auditing of goods records in stages. Records whose origin is not "2" are rejected at
 * once. For the rest, each protocol entry is checked for a linked protocol or a selection-pool
 * mall status of SOLD or UNSOLD. Goods that pass are keyed by id in a map shared by three database
 * checks: pending listing requests, SPUs and goods-change records. Each hit removes the goods from
 * the map, so later queries only see goods not yet reported, and once the map is empty the
 * remaining queries are skipped.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品反审核校验
 *
 */
public class PmmGoodsUnAuditValidator extends AbstractValidator {


	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Maps goods id to its data entity for the database checks. Repeated puts for one id only
		// overwrite the key with the same entity.
		Map<Long,ExtendedDataEntity> idAndDynMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			// Any other origin value, including a missing one, goes to the rejection branch.
			if ("2".equals(dynamicObject.getString("origin"))){ // 平台

				DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
				for (DynamicObject entry : protocolEntry) { // 判断商品是否已与协议关联。
					DynamicObject protocol = entry.getDynamicObject("protocol");
					if (protocol != null) {
						this.addErrorMessage(
								dataEntity,
								ResManager.loadKDString("商品已关联协议，不允许反审核。",
										"PmmGoodsUnAuditValidator_0",
										"scm-pmm-opplugin",
										new Object[] {}));
						// Stops at the first entry linked to a protocol, so a record gets at most
						// one entry-level message from this loop.
						break;
					} else { // 判断选品池状态
						DynamicObject prodPool = entry.getDynamicObject("prodpool");
						// Only the SOLD and UNSOLD mall statuses block. Any other status lets the
						// entry add its goods to the map.
						if (MallStatusEnum.SOLD.getVal().equals(prodPool.getString("mallstatus"))
								||
								MallStatusEnum.UNSOLD.getVal().equals(prodPool.getString("mallstatus"))){
							this.addErrorMessage(
									dataEntity,
									ResManager.loadKDString("商品待上架/已上架，不允许反审核。",
											"PmmGoodsUnAuditValidator_1",
											"scm-pmm-opplugin",
											new Object[] {}));
							break;
						}else {
							// Runs once per unlinked entry, so the same goods id can be put more
							// than once.
							idAndDynMap.put(dynamicObject.getLong("id"),dataEntity);
						}
					}
				}
				// A goods with no protocol entries gets the further checks too.
				if (protocolEntry.isEmpty()) {
					idAndDynMap.put(dynamicObject.getLong("id"),dataEntity);
				}
			}else { // 供应商
				this.addErrorMessage(
						dataEntity,
						ResManager.loadKDString("不能反审核供应商维护的商品。",
								"PmmGoodsUnAuditValidator_3",
								"scm-pmm-opplugin",
								new Object[] {}));
			}
		}

		// Nothing passed the in-memory checks, so the queries are skipped.
		if (idAndDynMap.isEmpty()){
			return;
		}

		//3. 是否存在商品上架申请
		QFilter qFilter = new QFilter("entryentity.goods" , "in" , idAndDynMap.keySet());
		// The nested or gives goods in ids and (cfmstatus A or E). A request in any other confirm
		// status does not block.
		qFilter.and(new QFilter("cfmstatus", "=",
						"A")
						.or(new QFilter("cfmstatus", "=", "E")));
		DynamicObjectCollection prodAudits =
				QueryServiceHelper.query("pmm_prodaudit", "entryentity.goods goods", qFilter.toArray()) ;

		for (DynamicObject prodAudit : prodAudits) {
			// Removing rather than reading reports each goods once, even if it sits in several
			// pending requests. It also drops the goods from the SPU and change-record queries.
			ExtendedDataEntity dataEntity = idAndDynMap.remove(prodAudit.getLong("goods"));
			if (dataEntity != null){
				this.addErrorMessage(
						dataEntity,
						ResManager.loadKDString("商品已发起上架申请，不允许反审核，请走商品信息变更流程。",
								"PmmGoodsUnAuditValidator_2",
								"scm-pmm-opplugin",
								new Object[] {}));
			}
		}

		if (idAndDynMap.isEmpty()){
			return;
		}

		// 4. 是否被 SPU 关联
		QFilter spuQFilter = new QFilter("spuskumapentry.goods" , "in" , idAndDynMap.keySet());
		spuQFilter.and("status", "!=", "E");
		// Only SPUs whose status is not E and whose origin is 1 count as links.
		spuQFilter.and("origin", "=", "1");
		// The DataSet is closed by try-with-resources. Rows are ordered by SPU id, so a goods in
		// several SPUs is reported with the number of the first one reached.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"pmm_spu", "id,number,spuskumapentry.goods goods", spuQFilter.toArray(), "id")){
			dataSet.forEach(row->{
				ExtendedDataEntity dataEntity = idAndDynMap.remove(row.getLong("goods"));
				if (dataEntity != null){
					this.addErrorMessage(
							dataEntity,
							ResManager.loadKDString("商品已被SPU“{0}”关联，不允许反审核。",
									"PmmGoodsUnAuditValidator_5",
									"scm-pmm-opplugin",
									new Object[] {row.getString("number")}));
				}
			});
		}

		if (idAndDynMap.isEmpty()){
			return;
		}

		// 5. 是否被商品信息变更单关联
		QFilter infoChangeQFilter = new QFilter("prod" , "in" , idAndDynMap.keySet());

		// No filter beyond the goods id, so a change record in any status blocks the un-audit.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"pmm_prodchange_manage", "id,prod", infoChangeQFilter.toArray(), null)){
			dataSet.forEach(row->{
				ExtendedDataEntity dataEntity = idAndDynMap.remove(row.getLong("prod"));
				if (dataEntity != null){
					this.addErrorMessage(
							dataEntity,
							ResManager.loadKDString("商品已关联商品变更管理单，不允许反审核。",
									"PmmGoodsUnAuditValidator_6",
									"scm-pmm-opplugin",
									new Object[] {}));
				}
			});
		}

	}
}
