/*
 * Runs inside the goods unaudit operation after a validator is added. At transaction start it
 * clears auditor and audit date on each goods. After the transaction it collects the product pool
 * ids referenced by each goods' protocol entry rows, loads those pool records, clears their goods
 * link and saves them through SRMStoreDataTraceHelper. When the batchspulinkgoods option is true,
 * it also unaudits goods of the same SPU whose status is C and that are not in the current batch,
 * logging any failure.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.opplugin.validator.PmmGoodsUnAuditValidator;

/**
 * @功能描述：商品反审核操作事务插件扩展
 */

public class PmmGoodsUnAuditOp extends AbstractOperationServicePlugIn {
	
	private static Log log = LogFactory.getLog(PmmGoodsUnAuditOp.class);
	
	/**
	 * @功能描述：添加预处理属性key
	 * @参数：  
	 * @返回类型：void 
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The protocolentry pool and protocol fields are loaded here so deleteProdPoolRelation can
		// read pool ids straight from the entities.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("auditor");
		fieldKeys.add("auditdate");
		fieldKeys.add("number");
		fieldKeys.add("origin");
		fieldKeys.add("spunumber");
		fieldKeys.add("protocolentry.prodpool");
		fieldKeys.add("protocolentry.prodpool.mallstatus");
		fieldKeys.add("protocolentry.protocol");
		fieldKeys.add("spunumber");
		fieldKeys.add("mulmodel");
	}
	
	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
		//添加校验器
		e.addValidator(new PmmGoodsUnAuditValidator());
    }
	
	/**
	 * 
	 * @功能描述：反审数据结果前处理
	 * @参数：  
	 * @返回类型：
	 */
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs beginOperationTransactionArgs) { 
		final DynamicObject[] data = beginOperationTransactionArgs.getDataEntities();
		for (final DynamicObject dataEntity : data) {
			// Cleared inside the transaction so the emptied audit fields are saved together with
			// the unaudit.
			dataEntity.set("auditor", null);
			dataEntity.set("auditdate", null);
		}
	}
	
	/**
	 * 
	 * @功能描述：反审后处理一些业务逻辑
	 * @参数：e-事务结束参数  
	 * @返回类型：
	 */
	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		// 商品池因商品打回,而产生的脏数据
		this.deleteProdPoolRelation(e.getDataEntities());
		DynamicObject[] dataEntities = e.getDataEntities();
		// 获取当前操作的配置
		OperateOption option = this.getOption();
		// Same rule as the other goods plugins: linkage runs only when the variable exists and
		// parses as true.
		if (option.containsVariable("batchspulinkgoods")) {
			// 是否联动处理同spu下的商品
			String batchSpuLinkGoods = option.getVariableValue("batchspulinkgoods");
			if (Boolean.parseBoolean(batchSpuLinkGoods)) {
				this.batchUnAuditSkuBySpuNumber(dataEntities);
			}
		}
	}

	/**
	 * 
	 * @Title: batchUnAuditSkuBySpuNumber
	 * @Description: 批量反审核同spu下已审核的商品
	 * @param dataEntities
	 * @return: void
	 */
	private void batchUnAuditSkuBySpuNumber(DynamicObject[] dataEntities) {
		Set<String> spuNos = new HashSet<>(16);
		// Ids of the goods already in this batch, excluded below so none is unaudited a second
		// time.
		Set<Long> removeIds = new HashSet<>(16);
		for (final DynamicObject dyn : dataEntities) {
			if (!StringUtils.isEmpty(dyn.getString("spunumber")) && dyn.getBoolean("mulmodel")) {
				spuNos.add(dyn.getString("spunumber"));
			}
			removeIds.add(dyn.getLong("id"));
		}
		if (spuNos.size() > 0) {
			QFilter qFilter = new QFilter("number", "in", spuNos);
			String selectors = "spuskumapentry.goods.status,spuskumapentry.goods.id";
			// Selecting entry fields returns one flat row per SPU-to-SKU entry row, which is why
			// the goods fields are read by their dotted names.
			DynamicObjectCollection spus = QueryServiceHelper.query("pmm_spu", selectors, qFilter.toArray());
			//获取所有sku
			Set<Long> goodsIds=new HashSet<>(16);
			for (DynamicObject row : spus) {
				String status = row.getString("spuskumapentry.goods.status");
				long goodsId = row.getLong("spuskumapentry.goods.id");
				// Example: an SPU with goods 1 (status C, in batch), 2 (status C) and 3 (status B)
				// queues only goods 2.
				if ("C".equals(status) && !removeIds.contains(goodsId)) {
					goodsIds.add(goodsId);
				}
			}
			if (goodsIds.size() > 0) {
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", String.valueOf(true));
				option.setVariableValue("isStrict", String.valueOf(false));
				option.setVariableValue("mulmodel", String.valueOf(false));
				// The linked goods are unaudited through a new operation call, and its option
				// omits batchspulinkgoods.
				OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "pmm_prodmanage",
						goodsIds.toArray(), option);
				// A failed linked unaudit is only logged and does not undo the current one.
				if (!unauditResult.isSuccess()) {
					//商品反审核失败
					log.info(ExceptionUtil.getErrorInfoDetails(unauditResult.getAllErrorOrValidateInfo()));
				}
			}
		}
	}
	
	/**
	 * 
	 * @功能描述：商品池因商品反审核,而产生的脏数据
	 * @参数：  
	 * @返回类型：
	 */
	private void deleteProdPoolRelation(DynamicObject[] dataEntities) {
		// A set, so a pool referenced by several protocol rows or goods is loaded and saved once.
		Set<Long> prodPoolIds = new HashSet<>(dataEntities.length);
		//获取需要反审核的商品池商品
		for (final DynamicObject dynamicObject : dataEntities) {
			DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
			for (final DynamicObject entry : protocolEntry) {
				prodPoolIds.add(entry.getDynamicObject("prodpool").getLong("id"));
			}
		}

		DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "id,goods",
				new QFilter[] { new QFilter("id", "in", prodPoolIds) });
		// 采购商品池实体处理
		for (final DynamicObject prodPool : prodPools) {
			// Clearing goods detaches each pool record from its goods before saving.
			prodPool.set("goods", null);
		}
		SRMStoreDataTraceHelper.saveStoreData(prodPools);
	}
}
