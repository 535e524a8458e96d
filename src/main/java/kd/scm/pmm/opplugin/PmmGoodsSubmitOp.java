/*
 * Runs inside the goods submit operation and prepares each goods record before and after the save.
 * At transaction start, goods with no mapping type are matched to a pmm_prodmatmapping row by
 * category id and get status "1" on a match or "0" otherwise. Empty name and spec tags take the
 * name and spec content, and both content fields are then blanked. After the transaction, the
 * goods ids feed the product pool service (add, audit, then delete stale relations). When the
 * batchspulinkgoods option is true, the SPU's SKU rows are refreshed and same-SPU goods with
 * status A or B outside the batch are submitted too.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;
import kd.scm.pmm.opplugin.validator.PmmGoodsBarcodeValidator;

/**
 * @功能描述：商品提交操作事务插件扩展
 */
public class PmmGoodsSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * Entity queried for category-to-material mapping rows; each row carries its own id and the
	 * category id it maps.
	 */
	private static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
	private static final String CATEGORY = "category";
	private static final String PRODMATMAPPING = "prodmatmapping";
	private static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";
	private static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";
	/**
	 * Values written to prodmatmappingstatus: "1" when a mapping row exists for the goods'
	 * category, "0" when none was found.
	 */
	private static final String MATERIALMAPPINGYES = "1";
	private static final String MATERIALMAPPINGNO = "0"; 
	
	private static Log log = LogFactory.getLog(PmmGoodsSubmitOp.class);
	/**
	 * @功能描述：添加预处理属性key
	 * @参数：e-预处理属性参数  
	 * @返回类型：void 
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		// Every field this plugin reads or writes later is registered here so the operation loads
		// it on the data entities.
		e.getFieldKeys().add("content");
		e.getFieldKeys().add("content_tag");
		e.getFieldKeys().add("specification");
		e.getFieldKeys().add("specification_tag");
		e.getFieldKeys().add(CATEGORY);
		e.getFieldKeys().add(PRODMATMAPPING);
		e.getFieldKeys().add(PRODMATMAPPINGTYPE);
		e.getFieldKeys().add(PRODMATMAPPINGSTATUS);
		e.getFieldKeys().add("barcode");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("spunumber");
		e.getFieldKeys().add("mulmodel");
	}
	
	/**
	 * 
	 * *功能描述：添加操作插件校验器
	 * @参数：e-添加校验器参数      
	 * @返回类型：void 
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		 super.onAddValidators(e);
		//添加校验器
		 e.addValidator(new PmmGoodsBarcodeValidator());
	}
	
	/**
	 * @功能描述：提交事务开始时处理品类对照及标签内容
	 * @参数：beginOperationTransactionArgs-操作有理参数  
	 * @返回类型：void 
	 */
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs beginOperationTransactionArgs) { 
		final  DynamicObject[] data = beginOperationTransactionArgs.getDataEntities();
		List<Long> categoryIds = new ArrayList<>();
		// Groups goods by category id, so one mapping row can update every goods of that category
		// in the batch.
		Map<Long, List<DynamicObject>> updateMappingDyn = new HashMap<>();		
		for (DynamicObject dataEntity : data) {
			//品类对照
			String prodmatmappingtype = dataEntity.getString(PRODMATMAPPINGTYPE);
			// Only goods with a blank mapping type are matched here; goods that already carry a
			// type keep their mapping fields unchanged.
			if(StringUtils.isBlank(prodmatmappingtype)){
				Long categoryPkValue = 0L;
				// The category may arrive as a loaded reference object or as a bare id, so both
				// shapes are read into one Long key.
				if(dataEntity.get(CATEGORY) instanceof DynamicObject){
					DynamicObject category = dataEntity.getDynamicObject(CATEGORY);
					categoryPkValue = (Long) category.getPkValue();
				}
				else
					categoryPkValue = dataEntity.getLong(CATEGORY);
				// Ids can repeat when several goods share a category; repeats are harmless inside
				// the "in" filter.
				categoryIds.add(categoryPkValue);
				if(updateMappingDyn.containsKey(categoryPkValue)){	
					List<DynamicObject> dynamicObjects = updateMappingDyn.get(categoryPkValue);
					dynamicObjects.add(dataEntity);
				}else{
					ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
					dynamicObjects.add(dataEntity);
					updateMappingDyn.put(categoryPkValue, dynamicObjects);
				}
			}
			// A tag is filled only when it is present and an empty string; a null tag is left as
			// null.
			if(dataEntity.get("content_tag")!=null)
				//标签内容为空时：更新品名标签时=品名内容
				if(StringUtils.isEmpty((String) dataEntity.get("content_tag"))) 				
					dataEntity.set("content_tag", dataEntity.get("content"));
			if(dataEntity.get("specification_tag")!=null)
				//标签内容为空时：更新规格标签时=规格内容
				if(StringUtils.isEmpty((String) dataEntity.get("specification_tag")))
					dataEntity.set("specification_tag", dataEntity.get("specification"));
			// Content and specification are cleared on every goods, whether or not they were
			// copied into a tag.
			dataEntity.set("content", "");
			dataEntity.set("specification", "");
		}
		//品类对照
		DynamicObjectCollection categoryMappings = getCategoryMapping(categoryIds);
		// Example: goods X and Y in category 10, Z in category 20, and a mapping row only for 10.
		// X and Y get that row's id, status "1" and type "category". Z stays in the map for the
		// loop below.
		for (DynamicObject updateCate : categoryMappings) {
			List<DynamicObject> dynamicObjects = updateMappingDyn.get(updateCate.getLong("category"));	
			if (null == dynamicObjects) {
				continue;
			}
			for (DynamicObject dyn : dynamicObjects) {
				dyn.set(PRODMATMAPPING, updateCate.getLong("id"));
				dyn.set(PRODMATMAPPINGSTATUS,MATERIALMAPPINGYES);//自动对照成功
				dyn.set(PRODMATMAPPINGTYPE,CATEGORY);
			}	
			// Removing each matched category leaves only unmatched groups in the map for the next
			// loop; a later mapping row of the same category finds no group and is skipped.
			updateMappingDyn.remove(updateCate.getLong("category"));	
		}	
	    // Groups still in the map had no mapping row for their category, so their goods are marked
	    // "0".
	    for (Map.Entry<Long, List<DynamicObject>> entry : updateMappingDyn.entrySet()) {
			List<DynamicObject> value = entry.getValue();
			for (DynamicObject dynamicObject : value) {
				dynamicObject.set(PRODMATMAPPINGSTATUS,MATERIALMAPPINGNO);//自动对照失败
			}
		}    	 
	}
	
	/**
	 * Returns plain query rows holding only id and category, enough to key them back to the
	 * grouped goods.
	 */
	private DynamicObjectCollection getCategoryMapping(List<Long> categoryIds) {
		QFilter[] qFilters = new QFilter[] { new QFilter(CATEGORY, "in", categoryIds) };		
		return QueryServiceHelper.query(PMM_PRODMATMAPPING, "id,category", qFilters);
	}
	
	/**
	 * 
	 * *功能描述：事务提交成功后商品池关系脏数据处理
	 * @参数： e-事务结束参数      
	 * @返回类型：void 
	 */
	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		final DynamicObject[] dataEntities = e.getDataEntities();
		// A set, so the same goods id appearing twice reaches the pool service only once.
		Set<Long> productIds = new HashSet<>(dataEntities.length);
		for (final DynamicObject dataEntity : dataEntities) {
			productIds.add(dataEntity.getLong("id"));
		}
        // Order matters: pool entries are created and then audited before stale relations are
        // deleted for the same goods ids.
        final ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
		//线上新增商品需要在商品池中新增商品，并且处于可用状态
		final List<DynamicObject> prodPoolDynList = prodPoolCommandService.addNoProtocolProdPool(productIds);
		//将新增的商品池设置为可用状态
		prodPoolCommandService.auditProdPool(prodPoolDynList);
		//删除商品池因商品打回，逻辑删除而产生的脏数据。
		prodPoolCommandService.deleteProdPoolRelation(productIds);
		// 获取当前操作的配置
		OperateOption option = this.getOption();
		// Linkage runs only when the variable is present and parses as true; Boolean.parseBoolean
		// is case-insensitive and gives false for null or any other text.
		if (option.containsVariable("batchspulinkgoods")) {
			// 是否联动处理同spu下的商品
			String batchSpuLinkGoods = option.getVariableValue("batchspulinkgoods");
			if (Boolean.parseBoolean(batchSpuLinkGoods)) {
				this.batchSubmitSkuBySpuNumber(dataEntities);
			}
		}
	}

	/**
	 * 
	* @Title: batchSubmitSkuBySpuNumber
	* @Description: 批量提交保存sku与spu的关系
	* @param dataEntities
	* @return: void
	 */
	private void batchSubmitSkuBySpuNumber(DynamicObject[] dataEntities) {
		// SPU numbers come only from goods that have one and are flagged mulmodel, but goodsMap
		// holds every goods of the batch keyed by id.
		Set<String> spuNos = new HashSet<>(16);
		//sku-key
		Map<Long,DynamicObject> goodsMap = new HashMap<>(16);		
		for (final DynamicObject dyn : dataEntities) {
			if (!StringUtils.isEmpty(dyn.getString("spunumber")) && dyn.getBoolean("mulmodel")) {
				spuNos.add(dyn.getString("spunumber"));
			}
			goodsMap.put(dyn.getLong("id"), dyn);
		}
		if (spuNos.size() > 0) {
			QFilter qFilter = new QFilter("number", "in", spuNos);
			String selectors = "id";
			// Extends the selector with the spuskumapentry entry fields of pmm_spu, so the loaded
			// SPUs carry their SKU rows with the linked goods.
			selectors=DynamicObjectUtil.getEntrySelectfields(selectors,"pmm_spu","spuskumapentry",false);	
			DynamicObject[] spus=BusinessDataServiceHelper.load("pmm_spu", selectors, qFilter.toArray());			
			Set<Long> goodsIds=new HashSet<>(16);
			for (DynamicObject spu : spus) {
				//spu 与 sku 关联关系
				DynamicObjectCollection spuskumapentry=spu.getDynamicObjectCollection("spuskumapentry");
				// For each SKU row, a goods outside the batch with status A or B is queued for a
				// linked submit. A goods inside the batch instead has its row refreshed from the
				// submitted record.
				for (DynamicObject row : spuskumapentry) {
					DynamicObject goods=row.getDynamicObject("goods");
					if(null!=row.getDynamicObject("goods")){
						String status = goods.getString("status");
						long goodsId = goods.getLong("id");
						if (("A".equals(status) || "B".equals(status))
								&& null == goodsMap.get(goodsId)) {
							goodsIds.add(goodsId);
						}
						if (null != goodsMap.get(goodsId)) {
							//spu 与 sku 关联字段值更新
							updateSpuGoodsEntryFields(row, goodsMap.get(goodsId));
						}
					}
				}
			}
			// The SPUs are saved after all rows are updated so the refreshed entry values are
			// persisted in one call.
			if(spus.length>0){
				//更新spu的关联商品sku相关字段值
				SaveServiceHelper.save(spus);
			}
			if (goodsIds.size() > 0) {
				// The new option does not set batchspulinkgoods, so if this plugin handles the
				// linked submit, its endOperationTransaction check fails and linkage goes no
				// further.
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", String.valueOf(true));
				option.setVariableValue("isStrict", String.valueOf(false));
				option.setVariableValue("mulmodel", String.valueOf(false));
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
						"pmm_prodmanage", goodsIds.toArray(), option);
				// A failed linked submit is only logged; the current submit is not rolled back.
				if (!submitResult.isSuccess()) {
					//商品提交失败
					log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				}
			}
		}
	}
	
	
	/**
	 * @功能描述：sku变更spu的关联的商品sku key value值
	 * @参数：row-spu的sku关联分录行，goods-商品sku  
	 * @返回类型：void 
	 */
	private void updateSpuGoodsEntryFields(DynamicObject row, DynamicObject goods) {
		//0-获取sku的动态字段
		Map<String, List<String>> prodMap = DynamicObjectUtil.getDifferDynamicProperties(goods);
		// The allProList entry of the returned map is used as the list of property names to
		// compare.
		List<String> allProdProsList = prodMap.get("allProList");
		//获取spu的关联的sku实体字段
		Map<String, List<String>> allSpuProsMap = DynamicObjectUtil.getDifferDynamicProperties(row);
		List<String> allSpuEntryProsList = allSpuProsMap.get("allProList");
		// Each property the SPU row shares with the goods is copied from the goods onto the row.
		for (String pro : allSpuEntryProsList) {
			// When skunumber on the row is empty, that property is skipped, so the row keeps its
			// empty sku number.
			if ("skunumber".equals(pro) && StringUtils.isEmpty(row.getString(pro))) {
				continue;
			}
			//sku与spu的共有key
			if (allProdProsList.contains(pro)) {
				row.set(pro, goods.get(pro));
			}
			// skuname is overwritten with the goods name on every loop pass; the value is the same
			// each time.
			row.set("skuname", goods.get("name"));
		}
	}

}
