/*
 * Turns the rows of a submitted or saved SPU into product records and links each row back to its
 * product, but only when the operation option "source" is "pmm_prodmanage". After the operation
 * transaction, getProdSkuMap reads the SPU and loads two kinds of product: the source product
 * named by the "goodsId" option, and every product already linked on a row. It updates those
 * products or clones the source product for unlinked rows, rebuilds their attribute entries and
 * stores them. It returns the products keyed by SKU row id, and writeSkuEntry reloads the SPUs and
 * stores those links on the rows. The "operate" option picks a submit or a save for new products,
 * and "updatefield" set to "all" lets unsold products take unit, brand, keyword, materiel and
 * asstunit from the source product.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.enums.MallStatusEnum;

public class PmmProdSpuSubmitOp  extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys=e.getFieldKeys();
		fieldKeys.add("number");
		fieldKeys.add("spuskumapentry");
		fieldKeys.add("spuskumapentry.goods");
		fieldKeys.add("spuskumapentry.goods.id");
		fieldKeys.add("spuskumapentry.skuname");
		fieldKeys.add("spuskumapentry.taxprice");
		fieldKeys.add("spuskumapentry.taxrateid");
		fieldKeys.add("spuskumapentry.taxrateid.taxrate");
		fieldKeys.add("spuskumapentry.price");
		fieldKeys.add("spuskumapentry.thumbnail");
		fieldKeys.add("spuskumapentry.picture1");
		fieldKeys.add("spuskumapentry.picture2");
		fieldKeys.add("spuskumapentry.picture3");
		fieldKeys.add("spuskumapentry.picture4");
		fieldKeys.add("spuskumapentry.content");
		fieldKeys.add("spuskumapentry.specification");
		fieldKeys.add("spuskumapentry.packinglist");
		fieldKeys.add("spuskumapentry.guarantee");
		fieldKeys.add("spuskumapentry.content_tag");
		fieldKeys.add("spuskumapentry.specification_tag");
		fieldKeys.add("spuskumapentry.packinglist_tag");
		fieldKeys.add("spuskumapentry.guarantee_tag");
		fieldKeys.add("spuskumapentry.spuatrdetailentry.id");
		fieldKeys.add("spuskumapentry.spuatrdetailentry.saleprodattributeid.id");
		fieldKeys.add("spuskumapentry.spuatrdetailentry.saleprodattributeid.number");
		fieldKeys.add("spuskumapentry.spuatrdetailentry.saleprodattributevalueid.id");
		fieldKeys.add("spuskumapentry.spuatrdetailentry.saleprodattributevalueid.number");
		fieldKeys.add("spuskumapentry.seq");
		fieldKeys.add("spuskumapentry.skunumber");
		fieldKeys.add("baseattributeentry");
		fieldKeys.add("baseattributeentry.prodattribute");
		fieldKeys.add("baseattributeentry.prodattribute.id");
		fieldKeys.add("baseattributeentry.prodattributevalue");
		fieldKeys.add("baseattributeentry.prodattributevalue.id");
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		OperateOption option = this.getOption();
		// Without a "source" variable, or with any other value, neither products nor SPU rows are
		// touched.
		if (option.containsVariable("source")) {
			String source = option.getVariableValue("source");
			if ("pmm_prodmanage".equals(source)) {//商品中心创建商品,写回信息
				// Products are built and stored first, since writeSkuEntry only links rows it
				// finds in the returned map, which is keyed by SKU row id.
				Map<Long,DynamicObject> prodSkuMap=getProdSkuMap(e);
				writeSkuEntry(e, prodSkuMap);
			}
		}
	}
	
	/**
	 * Reloads each SPU from pmm_spu and sets goods, skunumber, confirmstatus "B" and entryresult
	 * "1" on every row that has a product in prodSkuMap. It does nothing when goodsId is empty.
	 */
	private void writeSkuEntry(EndOperationTransactionArgs e,Map<Long,DynamicObject> prodSkuMap){
		OperateOption option = this.getOption();
		String goodsIdstr = option.getVariableValue("goodsId");//携带来源单据商品ID
		if (StringUtils.isEmpty(goodsIdstr)) {
			return;
		}
		// The operation's SPU ids select what to reload, so the stored rows with their entry ids
		// are changed rather than the in-memory entities.
		DynamicObject[] dataEntities=e.getDataEntities();
		Set<Long> idSet=new HashSet<>(16);
		for (DynamicObject row : dataEntities) {
			idSet.add(row.getLong("id"));
		}
		QFilter qFilter=new QFilter("id", "in", idSet);
		String selectors="id,spuskumapentry.seq,spuskumapentry.id,spuskumapentry.skunumber,spuskumapentry.goods,confirmstatus,entryresult";
		DynamicObject[] pmm_spus=BusinessDataServiceHelper.load("pmm_spu", selectors, qFilter.toArray());
		for (DynamicObject spu : pmm_spus) {
			DynamicObjectCollection spuskumapentry = spu.getDynamicObjectCollection("spuskumapentry");
			//将当前商品ID绑定到最小SKU上
			boolean isExistsGoods=false;
			// Checked on the reloaded rows: if any row already links a product, the seq-1 case
			// below is skipped and every row is matched by its entry id.
			for (DynamicObject row : spuskumapentry) {
				if (null != row.get("goods")) {
					isExistsGoods=true;
					break;
				}
			}
			for (DynamicObject row : spuskumapentry) {
				if (!isExistsGoods) {
					int seq = row.getInt("seq");
					if (seq == 1) {
						// Looks up by goodsId first; when that key is absent the row falls through
						// to the lookup by its own entry id below, which is the key getProdSkuMap
						// used for it.
						DynamicObject goods = prodSkuMap.get(Long.parseLong(goodsIdstr));//回写第一行
						if (null != goods) {
							row.set("goods", goods);
							row.set("skunumber", goods.getString("number"));
							row.set("confirmstatus", "B");//操作中心生单成功
							row.set("entryresult", "1");//操作中心生单成功
							continue;
						}
					}
				}
				long entryId = row.getLong("id");
				DynamicObject goods = prodSkuMap.get(entryId);
				// Rows with no product in the map, for example after getProdSkuMap returned early,
				// keep their current values.
				if (null == goods) {
					continue;
				}
				row.set("goods", goods);
				row.set("skunumber", goods.getString("number"));
				row.set("confirmstatus", "B");//操作中心生单成功
				row.set("entryresult", "1");//操作中心生单成功
			}
		}
		// All reloaded SPUs are saved in one call, changed or not; nothing is saved when none were
		// found.
		if(pmm_spus.length>0){
			SaveServiceHelper.save(pmm_spus);
		}
	}
	
	/**
	 * Reads only dataEntities[0]; an empty operation or an empty goodsId yields an empty map and
	 * no product is touched.
	 */
	private Map<Long,DynamicObject> getProdSkuMap(EndOperationTransactionArgs e){
		DynamicObject[] dataEntities = e.getDataEntities();
		Map<Long,DynamicObject> prodSkuMap=new HashMap<>(16);
		if (dataEntities.length > 0) {
			DynamicObject spu = dataEntities[0];
			OperateOption option = this.getOption();
			String goodsIdstr = option.getVariableValue("goodsId");//携带来源单据商品ID
			String operate = option.getVariableValue("operate");//提交或保存
			if (StringUtils.isEmpty(goodsIdstr)) {
				return prodSkuMap;
			}
			// The source product is loaded together with every product already linked on a row, so
			// each linked product can be updated in place.
			Set<Long> goodsIdSet=new HashSet<>(16);
			long goodsId = Long.parseLong(goodsIdstr);//最小SPU行携带的SKU(最后版本回写如果没有，则最小SPU行没有回写goods字段时候使用)
			goodsIdSet.add(goodsId);
			DynamicObjectCollection spuskumapentry = spu.getDynamicObjectCollection("spuskumapentry");
			for (DynamicObject row : spuskumapentry) {
				if (null != row.get("goods")) {
					goodsIdSet.add(row.getLong("goods.id"));
				}
			}
			QFilter qFilter=new QFilter("id", "in", goodsIdSet);
			// Selects the header fields plus the prodattributeentry fields, which
			// writeAttrSkuBySpu clears and refills.
			String selectors = DynamicObjectUtil.getSelectfields("pmm_prodmanage",false);
			selectors = DynamicObjectUtil.getEntrySelectfields(selectors,"pmm_prodmanage","prodattributeentry", false);
			DynamicObject[] pmm_prodmanages=BusinessDataServiceHelper.load("pmm_prodmanage", selectors, qFilter.toArray());
			Map<Long,DynamicObject> prodMap=new HashMap<>(16);
			for (DynamicObject row : pmm_prodmanages) {
				prodMap.put(row.getLong("id"), row);
			}
			//查询已售卖的商品,已售卖的SKU不更新单位等字段
			QFilter prodPoolFilter=new QFilter("goods.id", "in", prodMap.keySet());
			QFilter malStatusQf=new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal());
			prodPoolFilter.and(malStatusQf);
			DynamicObjectCollection prodpools=QueryServiceHelper.query("pmm_prodpool", "goods.id", prodPoolFilter.toArray());
			Set<Long> soldGoodIds=new HashSet<>(16);
			for (DynamicObject row : prodpools) {
				soldGoodIds.add(row.getLong("goods.id"));
			}
			//获取当前SKU商品信息
			DynamicObject curProdInfo = prodMap.get(goodsId);
			// Without the source product there is nothing to clone or copy from, so no product is
			// created or updated and writeSkuEntry links no rows.
			if (null == curProdInfo) {
				return prodSkuMap;
			}
			List<DynamicObject> prodInfos=new ArrayList<>(16);
			Map<Long, Map<Long, Long>> spuAtrMap = getSpuAtrMap(spuskumapentry);
			// When no row links a product yet, the seq-1 row takes over the source product itself
			// instead of a clone. Example: goodsId 100 with three unlinked rows gives product 100
			// updated for seq 1 and two new clones of 100 for seq 2 and 3.
			boolean isExistsGoods=false;
			for (DynamicObject row : spuskumapentry) {
				if (null != row.get("goods")) {
					isExistsGoods=true;
					break;
				}
			}
			for (DynamicObject row : spuskumapentry) {
				DynamicObject info=null;
				if (!isExistsGoods) {
					int seq = row.getInt("seq");
					if (1 == seq) {
						// Passing curProdInfo as both target and template makes the unit, brand
						// and similar copy in updateGoods a no-op for this product.
						info = updateGoods(curProdInfo, row, curProdInfo,soldGoodIds);//最小SPU商品携带sku更新;
						writeAttrSkuBySpu(row, info, spuAtrMap, spu);
						info.set("spunumber", spu.getString("number"));
						// Keyed by row id, the key writeSkuEntry falls back to for the seq-1 row.
						prodSkuMap.put(row.getLong("id"), info);
						prodInfos.add(info);
						continue;
					}
				}
				if (null != row.get("goods")) {
					// A linked row updates its own product, with the source product used only as
					// the template for unit, brand and the like.
					info = updateGoods(prodMap.get(row.getLong("goods.id")), row, curProdInfo,soldGoodIds);// 新建SPU商品SKU更新;
				} else {
					// An unlinked row gets a fresh clone of the source product, which addGoods
					// leaves with status "A".
					info = addGoods(row, curProdInfo);
				}
				writeAttrSkuBySpu(row, info, spuAtrMap, spu);//写入属性
				// Every product, new or updated, carries the SPU number.
				info.set("spunumber", spu.getString("number"));
				prodSkuMap.put(row.getLong("id"), info);
				prodInfos.add(info);
			}
			List<DynamicObject> needSaveSkus=new ArrayList<>(16);
			List<DynamicObject> needSaveOPSkus=new ArrayList<>(16);
			for (DynamicObject info : prodInfos) {
				// Products with an id and a status other than "A" are stored directly; new clones
				// and existing products still in status "A" go through a pmm_prodmanage operation
				// instead.
				if (0 != info.getLong("id") && !"A".equals(info.getString("status"))) {
					needSaveSkus.add(info);
				}else {
					needSaveOPSkus.add(info);
				}
			}
			if (needSaveSkus.size() > 0) {
				SaveServiceHelper.save(needSaveSkus.toArray(new DynamicObject[0]));
			}
			if (needSaveOPSkus.size()>0) {
				OperateOption prodOp = OperateOption.create();
				prodOp.setVariableValue("ishasright", String.valueOf(true));
				prodOp.setVariableValue("isStrict", String.valueOf(false));
				if("submit".equals(operate)){
					// Submit runs in its own new transaction, committed only when it succeeds; on
					// failure the exception with the collected error details is thrown before
					// commit and propagates out of endOperationTransaction.
					try (TXHandle txHandle=TX.requiresNew()){
						OperationResult submitOperationResult = OperationServiceHelper.executeOperate("submit", "pmm_prodmanage", needSaveOPSkus.toArray(new DynamicObject[0]), prodOp);
						if(!submitOperationResult.isSuccess()){
							throw new KDBizException(ExceptionUtil.getErrorInfoDetails(submitOperationResult.getAllErrorOrValidateInfo()));
						}
						txHandle.commit();
					}
				}else{
					// Any other "operate" value, or none, runs a save instead and fails the same
					// way.
					OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage",needSaveOPSkus.toArray(new DynamicObject[0]), prodOp);
					if (!operationResult.isSuccess()) {
						throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
					}
				}
			}
		}
		return prodSkuMap;
	}

	/**
	 * Maps each sale attribute detail entry id to a one-pair map of attribute id to value id, read
	 * from stored pmm_spu data rather than the rows in memory; details not found there are absent
	 * and later skipped, and a repeated entry id keeps the last result.
	 */
	private Map<Long, Map<Long, Long>> getSpuAtrMap(DynamicObjectCollection spuskumapentry) {
		Set<Long> spuAtrEntryIds=new HashSet<>(16);
		for (DynamicObject row : spuskumapentry) {
			DynamicObjectCollection spuatrdetailentry = row.getDynamicObjectCollection("spuatrdetailentry");
			for (DynamicObject attrRow : spuatrdetailentry) {
				spuAtrEntryIds.add(attrRow.getLong("id"));
			}
		}
		QFilter atrQf=new QFilter("spuskumapentry.spuatrdetailentry.id", "in", spuAtrEntryIds);
		String atrSelectors="spuskumapentry.spuatrdetailentry.id,"
				+ "spuskumapentry.spuatrdetailentry.saleprodattributeid.id saleprodattributeid,"
				+ "spuskumapentry.spuatrdetailentry.saleprodattributevalueid.id saleprodattributevalueid";
		DynamicObjectCollection pmmSpus=QueryServiceHelper.query("pmm_spu", atrSelectors, atrQf.toArray());
		Map<Long,Map<Long,Long>> spuAtrMap=new HashMap<>(16);
		for (DynamicObject spu : pmmSpus) {
			long entryId=spu.getLong("spuskumapentry.spuatrdetailentry.id");
			Map<Long,Long> map=new HashMap<>(16);
			map.put(spu.getLong("saleprodattributeid"), spu.getLong("saleprodattributevalueid"));
			spuAtrMap.put(entryId, map);
		}
		return spuAtrMap;
	}

	/**
	 * Rebuilds the product's attributes: the SPU base attributes first, then the row's sale
	 * attributes, numbered on. Example: two base attributes and two sale details give seq 1 and 2
	 * to the base rows and 3 and 4 to the sale rows.
	 */
	private void writeAttrSkuBySpu(DynamicObject row, DynamicObject info, Map<Long, Map<Long, Long>> spuAtrMap,
			DynamicObject spuInfo) {
		DynamicObjectCollection spuatrdetailentry = row.getDynamicObjectCollection("spuatrdetailentry");
		DynamicObjectCollection prodattributeentry = info.getDynamicObjectCollection("prodattributeentry");
		// Clearing first means attributes the product had before are dropped, not merged.
		prodattributeentry.clear();
		/*写基本属性*/
		int seq=1;
		DynamicObjectCollection baseattributeentry = spuInfo.getDynamicObjectCollection("baseattributeentry");
		for (DynamicObject baseRow : baseattributeentry) {
			DynamicObject prodAttr = prodattributeentry.addNew();
			prodAttr.set("prodattribute_id", baseRow.getLong("prodattribute.id"));
			prodAttr.set("prodattributevalue_id", baseRow.getLong("prodattributevalue.id"));
			prodAttr.set("seq", seq);
			seq++;
		}
		for (DynamicObject attrRow : spuatrdetailentry) {
			// Details missing from spuAtrMap get no attribute row and use no seq number.
			if (null == spuAtrMap.get(attrRow.getLong("id"))) {
				continue;
			}
			DynamicObject prodAttr = prodattributeentry.addNew();
			Map<Long, Long> atrMap = spuAtrMap.get(attrRow.getLong("id"));
			// Each map holds one pair, so one attribute row and one seq are used per detail.
			for (Map.Entry<Long, Long> entry : atrMap.entrySet()) {
				prodAttr.set("prodattribute_id", entry.getKey());
				prodAttr.set("prodattributevalue_id", entry.getValue());
				prodAttr.set("seq", seq);
				seq++;
			}
		}
	}
	/**
	 * 新增SKU
	 */
	private DynamicObject addGoods(DynamicObject row,DynamicObject curProdInfo) {
		// Starts from a copy of the source product, so any field not reset or overwritten below
		// keeps the source product's value.
		DynamicObject prod = (DynamicObject)OrmUtils.clone(curProdInfo,false,true);
        prod.getDataEntityType().getProperties();
        Map<String, List<String>> prodMap = DynamicObjectUtil.getDifferDynamicProperties(prod);
        List<String> allProdProsList = prodMap.get("allProList");
        Map<String, List<String>> allSpuProsMap = DynamicObjectUtil.getDifferDynamicProperties(row);
        List<String> allSpuEntryProsList = allSpuProsMap.get("allProList");
		// Number, barcode and the audit fields are cleared so the copy does not carry the source
		// product's identity; creator becomes the current user.
		prod.set("number", null);//编号
		prod.set("barcode", null);//条码
		prod.set("creator", RequestContext.get().getCurrUserId());
		prod.set("createtime", null);
		prod.set("modifier", null);
		prod.set("modifytime", null);
		prod.set("auditor", null);
		prod.set("auditdate", null);
		//将当前行信息写入商品
		for (String pro : allSpuEntryProsList){
			if ("skunumber".equals(pro)) {
				if (StringUtils.isEmpty(row.getString(pro))) {//如果SKU编码字段没有携带编码,则不要写入SKU编码到商品
					continue;
				}
				prod.set("number", row.get(pro));
			}
			if (allProdProsList.contains(pro)) {
				prod.set(pro, row.get(pro));
			}
		}
		// The tax rate comes from the row's tax-rate reference only when one is set; otherwise the
		// cloned value stays.
		if (null != row.getDynamicObject("taxrateid")) {
			prod.set("taxrate", row.getBigDecimal("taxrateid.taxrate"));
		}
		// Set after the copy loop, so these four fields always end with these values; status "A"
		// sends the product down the operation path in getProdSkuMap.
		prod.set("name", row.getString("skuname"));//名称 skuname
		prod.set("origin", "2");//来源
		prod.set("status", "A");// 状态
		prod.set("enable", "1");// 有效性
		return prod;
	}

	/**
	 * Changes prod in place and returns it. Unlike addGoods, a non-empty skunumber is not written
	 * to number; it is copied only if the product has a skunumber property.
	 */
	private DynamicObject updateGoods(DynamicObject prod, DynamicObject row ,DynamicObject curProdInfo,Set<Long> soldGoodIds) {
		prod.set("name", row.getString("skuname"));//名称 skuname
		Map<String, List<String>> prodMap = DynamicObjectUtil.getDifferDynamicProperties(prod);
	    List<String> allProdProsList = prodMap.get("allProList");
	    Map<String, List<String>> allSpuProsMap = DynamicObjectUtil.getDifferDynamicProperties(row);
	    List<String> allSpuEntryProsList = allSpuProsMap.get("allProList");
	    for (String pro : allSpuEntryProsList){
	    	if ("skunumber".equals(pro)) {
				if (StringUtils.isEmpty(row.getString(pro))) {//如果SKU编码字段没有携带编码,则不要写入SKU编码到商品
					continue;
				}
			}
	    	if (allProdProsList.contains(pro)) {
				prod.set(pro, row.get(pro));
			}
	    }
	    
	    if (null != row.getDynamicObject("taxrateid")) {
	    	prod.set("taxrate", row.getBigDecimal("taxrateid.taxrate"));
		}
	    
	    OperateOption option = this.getOption();
		// Only with updatefield "all", and only for products not in soldGoodIds, are the five
		// fields below taken from the source product; otherwise they keep their stored values.
		if (option.containsVariable("updatefield")) {
			String updatefield = option.getVariableValue("updatefield");
			if ("all".equals(updatefield)) {//更新字段为all时才执行更新逻辑
				if (!soldGoodIds.contains(prod.getLong("id"))) {//没有售卖的商品才执行更新
					prod.set("unit", curProdInfo.get("unit"));//单位
					prod.set("brand", curProdInfo.get("brand"));//品牌
					prod.set("keyword", curProdInfo.get("keyword"));//关键字
					prod.set("materiel", curProdInfo.get("materiel"));//物料
					prod.set("asstunit", curProdInfo.get("asstunit"));//辅助单位
				}
			}
		}
		return prod;//更新
	}
}
