/*
 * Runs after the goods unsubmit transaction and only loads spunumber and mulmodel. When the
 * batchspulinkgoods option is true, it queries the SPUs named by the multi-model goods in the
 * batch. It then runs unsubmit on their goods whose status is B and that are not already in the
 * batch, logging a failure without undoing the current operation.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 商品撤销提交操作插件（联动spu下的sku）
 *
 */
public class PmmGoodsUnSubmitOp extends AbstractOperationServicePlugIn {

	private static Log log = LogFactory.getLog(PmmGoodsUnSubmitOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("spunumber");
		e.getFieldKeys().add("mulmodel");
	}

	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		// The base handling runs first, before any linked unsubmit.
		super.endOperationTransaction(e);
		final DynamicObject[] dataEntities = e.getDataEntities();
		// 获取当前操作的配置
		OperateOption option = this.getOption();
		if (option.containsVariable("batchspulinkgoods")) {
			// 是否联动处理同spu下的商品
			String batchSpuLinkGoods = option.getVariableValue("batchspulinkgoods");
			if (Boolean.parseBoolean(batchSpuLinkGoods)) {
				this.batchUnSubmitSkuBySpuNumber(dataEntities);
			}
		}
	}

	/**
	 * 
	 * @Title: batchUnSubmitSkuBySpuNumber
	 * @Description: 批量撤销提交同spu下已提交的商品
	 * @param dataEntities
	 * @return: void
	 */
	private void batchUnSubmitSkuBySpuNumber(DynamicObject[] dataEntities) {
		Set<String> spuNos = new HashSet<>(16);
		// Ids of the batch goods, so a goods being unsubmitted now is not queued again.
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
			// One flat row comes back per SPU-to-SKU entry row, read by the dotted field names.
			DynamicObjectCollection spus = QueryServiceHelper.query("pmm_spu", selectors, qFilter.toArray());
			Set<Long> goodsIds = new HashSet<>(16);
			for (DynamicObject row : spus) {
				String status = row.getString("spuskumapentry.goods.status");
				long goodsId = row.getLong("spuskumapentry.goods.id");
				// Example: an SPU holding goods 5 (status B, in batch), 6 (status B) and 7 (status
				// C) queues only goods 6.
				if ("B".equals(status) && !removeIds.contains(goodsId)) {
					goodsIds.add(goodsId);
				}
			}
			if (goodsIds.size() > 0) {
				// The linked call's option omits batchspulinkgoods, so this plugin's linkage check
				// fails for that call and does not cascade.
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", String.valueOf(true));
				option.setVariableValue("isStrict", String.valueOf(false));
				option.setVariableValue("mulmodel", String.valueOf(false));
				OperationResult submitResult = OperationServiceHelper.executeOperate("unsubmit", "pmm_prodmanage",
						goodsIds.toArray(), option);
				// Failure of the linked unsubmit is only logged.
				if (!submitResult.isSuccess()) {
					//商品撤销提交失败
					log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				}
			}
		}
	}
}
