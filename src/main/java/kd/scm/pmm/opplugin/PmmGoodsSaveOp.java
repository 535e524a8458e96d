/*
 * Fills derived fields on mall goods before save, then updates product pools and linked SPU rows
 * after the save transaction. During validator setup, content and specification text are moved
 * into their tag fields and the sources are blanked, and a barcode validator is added. Inside the
 * transaction, the tax price defaults to zero. Goods without a mapping type are matched to a
 * product-material mapping by material category, and their mapping status is set to success or
 * failure. After the transaction, a no-protocol product pool is created and audited for the saved
 * goods, and SPU entry rows that reference them are refreshed from the goods' fields.
 */
package kd.scm.pmm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;
import kd.scm.pmm.opplugin.validator.PmmGoodsBarcodeValidator;

/**
 * 商品保存操作
 */
public class PmmGoodsSaveOp extends AbstractOperationServicePlugIn {

    /**
     * These constants are the mapping form name and the goods field keys written during mapping.
     */
    private static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";

    private static final String CATEGORY = "category";
    private static final String PRODMATMAPPING = "prodmatmapping";
    private static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";
    private static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";
    /**映射成功*/
    private static final String MATERIALMAPPINGYES = "1";
    /**映射失败*/
    private static final String MATERIALMAPPINGNO = "0";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	// These fields must be loaded because the plugin's methods read or write them on the data
    	// entities.
    	e.getFieldKeys().add("content");
    	e.getFieldKeys().add("specification");
        e.getFieldKeys().add("taxprice");
        e.getFieldKeys().add(PRODMATMAPPING);
        e.getFieldKeys().add(PRODMATMAPPINGSTATUS);
        e.getFieldKeys().add(PRODMATMAPPINGTYPE);
        e.getFieldKeys().add("barcode");
        e.getFieldKeys().add("supplier");//供应商
        e.getFieldKeys().add(CATEGORY);//物料分类
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> categoryIds = new ArrayList<>();
        Map<Long,List<DynamicObject>> updateMappingDyn = new HashMap<>();
        for(DynamicObject dynamicObject:dataEntities){
            // A missing tax price is stored as zero.
            if(dynamicObject.get("taxprice") == null){
                dynamicObject.set("taxprice", BigDecimal.ZERO);
            }
            // Only goods without a mapping type are auto-mapped, so goods with a set type keep
            // their mapping.
            if(StringUtils.isBlank(dynamicObject.getString(PRODMATMAPPINGTYPE))){
                Long categoryPkValue = 0L;
                // The category can arrive as a loaded reference or as a raw id, and both are
                // reduced to a Long key.
                if (dynamicObject.get(CATEGORY) instanceof DynamicObject) {
                    DynamicObject category = dynamicObject.getDynamicObject(CATEGORY);
                    categoryPkValue = (Long) category.getPkValue();
                }else{
                    categoryPkValue = dynamicObject.getLong(CATEGORY);
                }
                // Goods are grouped by category. For example, A and B in category 100 and C in
                // category 200 give 100 → [A, B] and 200 → [C].
                categoryIds.add(categoryPkValue);
                if(updateMappingDyn.containsKey(categoryPkValue)){
                    List<DynamicObject> dynamicObjects = updateMappingDyn.get(categoryPkValue);
                    dynamicObjects.add(dynamicObject);
                }else{
                    ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
                    dynamicObjects.add(dynamicObject);
                    updateMappingDyn.put(categoryPkValue,dynamicObjects);
                }
            }
        }
        DynamicObjectCollection categoryMappings = getCategoryMapping(categoryIds);
        for(DynamicObject dynamicObject:categoryMappings) {
            // A mapping row whose category has no waiting goods is skipped. Removing the category
            // after its first match means that, when several mapping rows share a category, only
            // the first row returned is applied.
            List<DynamicObject> dynamicObjects = updateMappingDyn.get(dynamicObject.getLong(CATEGORY));
            if (null == dynamicObjects) {
                continue;
            }
            for (DynamicObject dyn : dynamicObjects) {
                // Each goods item in the category is given the mapping id, the success status and
                // "category" as its mapping type.
                dyn.set(PRODMATMAPPING, dynamicObject.getLong("id"));
                dyn.set(PRODMATMAPPINGSTATUS,MATERIALMAPPINGYES);
                dyn.set(PRODMATMAPPINGTYPE,CATEGORY);

            }
            updateMappingDyn.remove(dynamicObject.getLong(CATEGORY));
        }
        // Whatever is left had no mapping row. In the example, if only category 100 has a mapping,
        // C is left here and gets the failure status.
        for(Map.Entry<Long,List<DynamicObject>> entry: updateMappingDyn.entrySet()){
            List<DynamicObject> value = entry.getValue();
            for(DynamicObject dynamicObject:value){
                dynamicObject.set(PRODMATMAPPINGSTATUS,MATERIALMAPPINGNO);
            }
        }
    }

    /**
     * Mapping rows are queried for the collected category ids, and only their id and category are
     * returned.
     */
    private DynamicObjectCollection getCategoryMapping(List<Long> categoryIds) {
        QFilter[] qFilters = {
                new QFilter(CATEGORY, "in",categoryIds)
        };
        return QueryServiceHelper.query(PMM_PRODMATMAPPING, "id,category", qFilters);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	//标签赋值
    	DynamicObject [] objs = e.getDataEntities();
    	// Each data entity is handled. A null tag stays null, and an empty tag takes the content or
    	// specification. Both source fields are then blanked, even when the tag already held text.
    	for (int i = 0; objs != null && i < objs.length; i++) {
    		DynamicObject obj = objs[i];
    		if(obj != null) {
    			if(obj.get("content_tag") != null && StringUtils.isEmpty((String)obj.get("content_tag"))) {
    				obj.set("content_tag", obj.get("content"));
    			}
    			if(obj.get("specification_tag") != null && StringUtils.isEmpty((String)obj.get("specification_tag"))) {
    				obj.set("specification_tag", obj.get("specification"));
    			}

    			obj.set("content","");
    			obj.set("specification","");
    		}
    	}
        // The barcode validator is added after the tag fields are filled.
        e.addValidator(new PmmGoodsBarcodeValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // These steps run after the save transaction, so every goods item has its id.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> productIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            productIds.add(dataEntity.getLong("id"));
        }
        ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
        //商品主数据生成无协议商品池
        List<DynamicObject> prodPoolDynList = prodPoolCommandService.addNoProtocolProdPool(productIds);
        //更改无协议商品池状态为生效
        prodPoolCommandService.auditProdPool(prodPoolDynList);
        prodPoolCommandService.deleteProdPoolRelation(productIds);
        //批量更新关联spu表单中商品的值
        batchUpdateSku(dataEntities);
    }
    /*
    * 批量更新关联spu表单中商品信息的值，只更改保存在spu表单中的数据，并没有向上推spu
    * */
    private void batchUpdateSku(DynamicObject[] dataEntities) {
        // An SPU is refreshed only when some saved goods item has an SPU number and mulmodel is
        // true. However, every saved goods item goes into the lookup map, so any loaded SPU row
        // that references a saved goods item is refreshed.
        Set<String> spuNos = new HashSet<>(16);
        Map<Long, DynamicObject> goodsMap = new HashMap<>(16);
        for (DynamicObject dyn : dataEntities) {
            if (!StringUtils.isEmpty(dyn.getString("spunumber")) && dyn.getBoolean("mulmodel")) {
                spuNos.add(dyn.getString("spunumber"));
            }
            goodsMap.put(dyn.getLong("id"), dyn);
        }

        if (spuNos.size() > 0) {
            QFilter qFilter = new QFilter("number", "in", spuNos);
            String selectors = "id";
            // The selector starts from the SPU id and is extended with the spuskumapentry fields
            // by getEntrySelectfields.
            selectors = DynamicObjectUtil.getEntrySelectfields(selectors, "pmm_spu", "spuskumapentry", false);
            DynamicObject[] spus = BusinessDataServiceHelper.load("pmm_spu", selectors,qFilter.toArray());
            for (DynamicObject spu : spus) {
                DynamicObjectCollection spuskumapentry = spu.getDynamicObjectCollection("spuskumapentry");
                // A row is updated only when its goods reference is set and that goods item is
                // among those just saved.
                for (DynamicObject row : spuskumapentry) {
                    DynamicObject goods = row.getDynamicObject("goods");
                    if (null != row.getDynamicObject("goods")) {
                        long goodsId = goods.getLong("id");
                        if (null != goodsMap.get(goodsId)) {
                            updateSpuGoodsEntryFields(row, goodsMap.get(goodsId));
                        }
                    }
                }
            }
            // Loaded SPUs are saved together, including those where no row changed.
            if (spus.length>0) {
                SaveServiceHelper.save(spus);
            }
        }
    }

    /**
     * 更新spu中的来源于商品pmm_goods的字段值，根据pmm_goods中符合条件的字段的值进行更新spu中与之匹配的
     * @param row 需要更新的数据对应的spu中的某条行数据
     * @param goods 拿来更新的商品数据
     */
    private void updateSpuGoodsEntryFields(DynamicObject row, DynamicObject goods) {
        //获得商品的所有动态字段
        Map<String, List<String>> prodMap = DynamicObjectUtil.getDifferDynamicProperties(goods);
        //获得商品的所有字段
        List<String> allProdProsList = prodMap.get("allProList");

        //获得创建spu填写的商品字段
        Map<String, List<String>> allSpuProsMap = DynamicObjectUtil.getDifferDynamicProperties(row);
        //获得创建spu填写的字段集合
        List<String> allSpuEntryProsList = allSpuProsMap.get("allProList");
        // Each field on the SPU row that also exists on the goods item is copied from the goods
        // item. An empty SKU number on the row is never filled from the goods item.
        for (String pro : allSpuEntryProsList) {
            //spu行的sku码为空时不更新
            if ("skunumber".equals(pro) && StringUtils.isEmpty(row.getString(pro))) {
                continue;
            }
            if (allProdProsList.contains(pro)) {
                row.set(pro, goods.get(pro));
            }
            // The SKU name is set to the goods name on every pass. It therefore ends as the goods
            // name whenever the row has any field, even when a same-named field was copied
            // earlier.
            row.set("skuname", goods.get("name"));
        }

    }
}
