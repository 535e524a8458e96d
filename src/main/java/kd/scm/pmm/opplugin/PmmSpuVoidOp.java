/*
 * Clears the SPU link on ent_prodmanage products when SPU bills with status "E" go through the
 * operation, and sets those bills' enable to "0". Field preparation loads status, enable and the
 * row goods. beginOperationTransaction collects the linked product ids from all such bills, loads
 * only spunumber for them and saves the cleared products together.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 作废时清除关联商品的SPU编码
 *
 */
public class PmmSpuVoidOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("status");
		fieldKeys.add("enable");
		fieldKeys.add("spuskumapentry");
		fieldKeys.add("spuskumapentry.goods");
		fieldKeys.add("spuskumapentry.goods.id");
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Object> allSkuIdList = new ArrayList<>(1024);
		for (DynamicObject dyo : dataEntities) {
			String status = dyo.getString("status");
			// Bills in any other status are skipped, keeping their enable value and their
			// products' spunumber.
			if ("E".equals(status)) {
				DynamicObjectCollection skuMapCol = dyo.getDynamicObjectCollection("spuskumapentry");
				if (!CollectionUtils.isEmpty(skuMapCol)) {
					// Rows without a product are filtered out before their ids are collected.
					List<Object> skuIdList = skuMapCol.stream().filter(m -> m.getDynamicObject("goods")!=null).map(m -> m.getDynamicObject("goods").getPkValue())
							.collect(Collectors.toList());
					allSkuIdList.addAll(skuIdList);
				}
				dyo.set("enable", "0");
			}
		}
		// One load and one save cover the products of every handled bill; when none are found
		// nothing is saved.
		QFilter prdFilter = new QFilter("id", "in", allSkuIdList);
		DynamicObject[] goods = BusinessDataServiceHelper.load("ent_prodmanage", "spunumber", prdFilter.toArray());
		for (DynamicObject dyo : goods) {
			dyo.set("spunumber", null);
		}
		if (goods.length > 0) {
			SaveServiceHelper.save(goods);
		}
	}

}
