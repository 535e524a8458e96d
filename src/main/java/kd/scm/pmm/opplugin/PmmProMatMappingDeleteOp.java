/*
 * Handles the deletion of product-to-material mappings. Before commit, it gathers the goods and
 * categories of the deleted mappings and loads the affected pmm_prodmanage products. Each product
 * is either re-pointed to a category-level mapping or cleared, and all changes are saved in one
 * update. A map keyed by product id collects every product to save, so each is written once. A set
 * collects the changed product ids, whose sold pmm_prodpool entries are then republished. After
 * the transaction, pmm_mallgoods rows that referenced the deleted mappings lose their mapping and
 * material.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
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
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;

public class PmmProMatMappingDeleteOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(PmmProMatMappingDeleteOp.class);
	public static final String GOODS = "goods";
	public static final String CATEGORY = "category";
	public static final String MATERIAL = "material";
    public static final String PRODMATMAPPING = "prodmatmapping";
	public static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    public static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";
    public static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";
    public static final String PMM_PRODMANAGE = "pmm_prodmanage";
	private static final long ES_GOODS_ID = 1560871593289408512L;

	/**
	 * Only goods and category are read during the begin step. Material and ecgoods are loaded as
	 * well but not read in this class.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add(GOODS);
		fieldKeys.add(CATEGORY);
		fieldKeys.add(MATERIAL);
		fieldKeys.add("ecgoods");
	}

	/**
	 * The order matters here. The products are updated before the pool query and soldpublish run,
	 * so the republish comes after the mapping changes are stored.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
        HashMap<Long, DynamicObject> saveDynHashMap = new HashMap<>();
        List<Long> goodsList = new ArrayList<>(dataEntities.length * 2);
        List<Long> categoryList = new ArrayList<>(dataEntities.length * 2);
        // 上架的商品ids
        Set<Long> publishProdIds = new HashSet<>(dataEntities.length);
        // 1.获取所有的ids
        for (DynamicObject dynamicObject : dataEntities) {
            // A mapping with goods contributes only its goods id. Only a mapping without goods
            // contributes its category id.
            this.getIdList(goodsList,categoryList,dynamicObject);
        }
        String properties = "id,prodmatmapping,prodmatmappingstatus,category,prodmatmappingtype";

        // 2.获取下面各个层级商品
        DynamicObject[] goodsDyn = BusinessDataServiceHelper.load(PMM_PRODMANAGE, properties,
                new QFilter[]{new QFilter("id", "in", goodsList)});

        // This loads every product in the categories of the deleted category-level mappings.
        DynamicObject[] categoryGoodsDyn = BusinessDataServiceHelper.load(PMM_PRODMANAGE, properties,
                new QFilter[]{new QFilter("category", "in", categoryList)});

        // 3.重置其商品映射信息以及映射值类型
        this.synGoodsManageMapping(goodsDyn,categoryGoodsDyn,saveDynHashMap,publishProdIds);

        // 4.保存其状态信息
        Collection<DynamicObject> values = saveDynHashMap.values();
        int size = values.size();
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(values);
        DynamicObject[] saveDyn = dynamicObjects.toArray(new DynamicObject[size]);
        // The update also writes products of mapping type "prod" that the category pass queued
        // without changes.
        SaveServiceHelper.update(saveDyn);

        //上架商采圈的商品
        QFilter qFilterProdPool = new QFilter("goods", "in",publishProdIds);
        qFilterProdPool.and("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilterProdPool.toArray());
        List<Long> prodPoolIds = prodPools.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        if (!prodPoolIds.isEmpty()){
            // soldpublish runs with ishasright set to true and isStrict set to false. Its result
            // is passed to CommonUtil.check.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright",String.valueOf(true));
            option.setVariableValue("isStrict",String.valueOf(false));
            CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool",prodPoolIds.toArray(),option));
        }
	}

    /**
     * 获取其id
     * @param goodsList
     * @param categoryList
     * @param dynamicObject
     */
    private void getIdList(List<Long> goodsList, List<Long> categoryList, DynamicObject dynamicObject) {
        // The primary keys are cast to Long. Goods take precedence over category, matching the
        // rule used in the begin step.
        DynamicObject good = dynamicObject.getDynamicObject(GOODS);
        DynamicObject category = dynamicObject.getDynamicObject(CATEGORY);
        if (good != null) {
            goodsList.add((Long) good.getPkValue());
        } else if (category != null) {
            categoryList.add((Long) category.getPkValue());
        }
    }


    /**
     * 同步商品信息
     * @param goodsDyn
     * @param categoryGoodsDyn
     * @param saveDynHashMap
     * @param publishProdIds
     */
    private void synGoodsManageMapping(DynamicObject[] goodsDyn,
                             DynamicObject[] categoryGoodsDyn,
                             Map<Long, DynamicObject> saveDynHashMap,
                                       Set<Long> publishProdIds) {
        // Each product under a deleted category mapping is queued. Products of type "prod" stay
        // unchanged, and all others are cleared.
        if (categoryGoodsDyn != null && categoryGoodsDyn.length > 0) {
            for (DynamicObject prodmanageDyn : categoryGoodsDyn) {
                this.synGoodsSortManageMapping(prodmanageDyn, saveDynHashMap,publishProdIds);
            }
        }

        if (goodsDyn != null) {
            // 此步骤是专门处理商品挂到分类上面的问题，查询出对应的category,goods categoryGoodMap以category为key
            List<Long> categoryMappingList = new ArrayList<>(goodsDyn.length * 2);
            Map<Long, List<DynamicObject>> categoryGoodMap = new HashMap<>(goodsDyn.length * 2);
            for (DynamicObject good : goodsDyn) {

                // Example: a goods mapping for product 5 (category 9) is deleted. If the category
                // pass already queued product 5, it is cleared. Otherwise it is grouped under
                // category 9, so it can take over a category-only mapping for that category.
                if (saveDynHashMap.containsKey((Long) good.getPkValue())) {
                    cleanProdMapping(good, saveDynHashMap,publishProdIds);
                } else {
                    DynamicObject category = good.getDynamicObject(CATEGORY);
                    if (category != null) {
                        Long categoryId = (Long) category.getPkValue();
                        categoryMappingList.add(categoryId);
                        List<DynamicObject> goodsList = categoryGoodMap.computeIfAbsent(categoryId, k -> new ArrayList<>());
                        goodsList.add(good);
                    }
                }
            }
            if (!categoryMappingList.isEmpty()) {
                // 根据分类组装其集合对象，只取分类映射（无商品）
                DynamicObjectCollection categoryMapping = QueryServiceHelper.query(
                        PMM_PRODMATMAPPING, "id,category",
                        new QFilter[]{new QFilter(CATEGORY, "in", categoryMappingList), new QFilter(GOODS, "is null", null)});
                if (categoryMapping != null) {
                    for (DynamicObject mapping : categoryMapping) {
                        List<DynamicObject> goodsList = categoryGoodMap.get(mapping.getLong(CATEGORY));
                        // If two mappings share a category, the second one finds the entry already
                        // removed after the first, and its goods are already handled.
                        if (goodsList == null) {
                            continue;
                        }
                        for (DynamicObject goods : goodsList) {
                            // The product points to the category mapping's id and takes type
                            // category. It is recorded both for saving and for republishing.
                            goods.set(PRODMATMAPPING, mapping.getLong("id"));
                            goods.set(PRODMATMAPPINGTYPE, CATEGORY);
                            saveDynHashMap.put(goods.getLong("id"), goods);
                            //收集分类变动的商品ids
                            publishProdIds.add(goods.getLong("id"));
                        }
                        // Removing the category leaves only categories without a fallback mapping
                        // in categoryGoodMap.
                        categoryGoodMap.remove(mapping.getLong(CATEGORY));
                    }
                }
            }
            // Goods in a category with no category-only mapping have no fallback, so their mapping
            // is cleared.
            if (categoryGoodMap.size()>0){
                for (Map.Entry<Long, List<DynamicObject>> dynMapping : categoryGoodMap.entrySet()) {
                    List<DynamicObject> dynamicObjectList = dynMapping.getValue();
                    for (DynamicObject dynamicObject : dynamicObjectList) {
                        cleanProdMapping(dynamicObject,saveDynHashMap,publishProdIds);
                    }
                }
            }

        }


    }

    /**
     *  分类下商品的映射处理
     * @param prodmanageDyn
     * @param saveDynHashMap
     */
    private void synGoodsSortManageMapping(DynamicObject prodmanageDyn, Map<Long, DynamicObject> saveDynHashMap,Set<Long> publishProdIds){
        // A product of type "prod" keeps its own goods-level mapping and is queued as is. Any
        // other type, including blank, is cleared.
        Long dynId = (Long) prodmanageDyn.getPkValue();
        String prodmatmappingtype = prodmanageDyn.getString(PRODMATMAPPINGTYPE);
        if ("prod".equals(prodmatmappingtype)){
            saveDynHashMap.put(dynId, prodmanageDyn);
        } else{
            cleanProdMapping(prodmanageDyn,saveDynHashMap,publishProdIds);
        }

    }

    /**
     * 清除其映射信息
     * @param dynamicObject
     * @param saveDynHashMap
     */
    private void  cleanProdMapping(DynamicObject dynamicObject,Map<Long, DynamicObject> saveDynHashMap,Set<Long> publishProdIds) {
        // The reset values are mapping 0, status "0" and an empty type. The product is queued for
        // saving and its id is recorded for the republish.
        dynamicObject.set(PRODMATMAPPING, 0L);
        dynamicObject.set(PRODMATMAPPINGSTATUS, "0");
        dynamicObject.set(PRODMATMAPPINGTYPE, "");
        saveDynHashMap.put((Long) dynamicObject.getPkValue(), dynamicObject);
        publishProdIds.add(dynamicObject.getLong("id"));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // This runs after the transaction ends, using the ids of the deleted mapping records.
        clearEcGoodsByMapping(e);
    }

    private void clearEcGoodsByMapping(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> removeMappingIds = new HashSet<>(16);
        //商品映射删除时清除Ec商品的映射关系
        for (DynamicObject info : dataEntities) {
            removeMappingIds.add(info.getLong("id"));
        }
        if (removeMappingIds.size() > 0) {
            QFilter qFilter = new QFilter("prodmatmapping", "in", removeMappingIds);
            // This loads every mall goods row whose prodmatmapping is one of the deleted ids.
            DynamicObject[] mallGoods = BusinessDataServiceHelper.load("pmm_mallgoods", "prodmatmapping,material,id", qFilter.toArray());
            for (DynamicObject info : mallGoods) {
                // Setting the _id properties to null clears both references on the row.
                info.set("prodmatmapping_id", null);
                info.set("material_id", null);
            }
            // The save runs only when at least one mall goods row was found.
            if (mallGoods.length > 0) {
                SaveServiceHelper.save(mallGoods);
            }
        }
    }

}
