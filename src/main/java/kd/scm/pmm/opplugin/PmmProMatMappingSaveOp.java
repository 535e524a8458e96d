/*
 * Saves product-to-material mapping rows and pushes the result onto product records and mall
 * goods. Before the transaction, each row's mall goods id is resolved into a product (synced on
 * demand) and set as its goods. Inside the transaction, old and new rows are compared to find
 * products and categories whose link changed. The affected products are then rewritten, and sold
 * pool entries whose material changed are republished. After the transaction, mall goods rows get
 * the mapping id and material, or have them cleared when a mapping's platform is empty.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.opplugin.validator.PmmProMatMappingSaveValidator;

public class PmmProMatMappingSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PmmProMatMappingSaveOp.class.getName());

    public static final String GOODS = "goods";
    public static final String CATEGORY = "category";
    public static final String MATERIAL = "material";
    /**
     * Field name on the product record that points back to the mapping row; prodmatmappingstatus
     * and prodmatmappingtype sit next to it and record whether a link exists and whether it came
     * from the product or from its category.
     */
    public static final String PRODMATMAPPING = "prodmatmapping";
    // 物品和物料映射表
    public static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    // 物品管理
    public static final String PMM_PRODMANAGE = "pmm_prodmanage";

    public static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";

    public static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads these fields so the steps below can read the material, platform and source values
        // without loading them again.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(GOODS);
        fieldKeys.add(CATEGORY);
        fieldKeys.add(MATERIAL);
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("material.id");
        fieldKeys.add("material.number");
        fieldKeys.add("material.name");
        fieldKeys.add("platform");
        fieldKeys.add("ecgoods.source");
        fieldKeys.add("goods.source");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmProMatMappingSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Collects distinct nonzero mall goods ids so each is loaded or synced only once, however
        // many rows share it.
        Set<Long> ecGoodsIds = new HashSet<>(e.getDataEntities().length);
        for (DynamicObject dyn : e.getDataEntities()) {
            long ecGoodsId = dyn.getLong("ecgoods_id");
            if (ecGoodsId != 0L) {
                ecGoodsIds.add(ecGoodsId);
            }
            //如果物品物料里物品没填，物品表编号也没填，平台赋空
            long goodsId = dyn.getLong("goods_id");
            // A row with neither a mall goods id nor a goods id gets an empty platform, which
            // later makes writeEcGoodsByMapping clear mall goods pointing at it.
            if (ecGoodsId == 0 && goodsId == 0){
                dyn.set("platform", "");
            }
        }
        if (!ecGoodsIds.isEmpty()) {
            List<DynamicObject> allEcGoodsDyns = new ArrayList<>(e.getDataEntities().length);
            // Products already present in product management under the same ids are taken from the
            // cache.
            Map<Object, DynamicObject> ecGoodsDynsHasSyncMap = BusinessDataServiceHelper.loadFromCache(ecGoodsIds.toArray(), "pmm_prodmanage");
            allEcGoodsDyns.addAll(ecGoodsDynsHasSyncMap.values());
            // Asks the mall service to sync the same ids into product management and return the
            // product records it produced, so rows whose product did not exist yet also get a
            // goods value.
            DynamicObject[] goodsDynsJustSync = (DynamicObject[])DispatchServiceHelper.invokeBizService("scm", "mal", "MallGoodsService", "syncEcGoodsToGoodsManageWithResult", new Object[] { ecGoodsIds });
            allEcGoodsDyns.addAll(Arrays.asList(goodsDynsJustSync));
            // Rows are matched to products by equal ids, so a mall goods id and its product id
            // must be the same number.
            for (DynamicObject goodsDyn : allEcGoodsDyns) {
                for (DynamicObject dyn : e.getDataEntities()) {
                    if (dyn.getLong("ecgoods_id") == goodsDyn.getLong("id"))
                        dyn.set("goods", goodsDyn);
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date now = TimeServiceHelper.now();
        // Maps used by getMappingChange: product id or category id to the id of the mapping row
        // that now links it, or to 0 when this save removed the link.
        Map<Long,Long> prodAndMatMappingMap = new HashMap<Long,Long>(1024);
        Map<Long,Long> categoryAndMatMap = new HashMap<Long,Long>(1024);
        Map<Long,DynamicObject> idAndDynMap = new HashMap<Long,DynamicObject>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            idAndDynMap.put(dynamicObject.getLong("id"),dynamicObject);
            dynamicObject.set("modifier", currentUserId);
            dynamicObject.set("modifytime", now);
        }
        String properties = "id,goods,category,material";
        // 保存前的映射表
        DynamicObjectCollection oldDyns = QueryServiceHelper.query(PMM_PRODMATMAPPING,properties,new QFilter[]{new QFilter("id","in",idAndDynMap.keySet())});
        Map<Long, DynamicObject> oldId2MappingDynMap = oldDyns.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));
        for(Map.Entry<Long,DynamicObject>  entry : idAndDynMap.entrySet()) {
            getMappingChange(entry.getValue(),oldId2MappingDynMap.get(entry.getKey()),categoryAndMatMap,prodAndMatMappingMap);
        }
        QFilter qFilter = new QFilter(CATEGORY,QCP.in, categoryAndMatMap.keySet());
        qFilter.or("id",QCP.in, prodAndMatMappingMap.keySet());
        // Loads every product in a changed category plus every product whose own link changed;
        // only these are rewritten and saved below.
        DynamicObject[] prods = BusinessDataServiceHelper.load(PMM_PRODMANAGE,"id,materiel,materiel.id,materiel.number,materiel.name,source,category,prodmatmapping,prodmatmappingstatus,prodmatmappingtype",qFilter.toArray());
        Map<Long,List<DynamicObject>> categoryAndProdsMap = new HashMap<Long,List<DynamicObject>>(prods.length);
        Set<Long> publishProdIds = new HashSet<Long>(prods.length);
        for(DynamicObject prod : prods) {
            long prodId = prod.getLong("id");
            long categoryId = prod.getLong(CATEGORY+"_id");
            long oldMatMaterialId = 0l;
            if(prod.getDynamicObject("prodmatmapping") != null){
                oldMatMaterialId =  prod.getDynamicObject("prodmatmapping").getLong(MATERIAL+"_id");
            }
            // True when the product gained a product-level link or its category gained a link;
            // e.g. prodMap {50:7} makes product 50 true, while {50:0} alone makes it false.
            if((prodAndMatMappingMap.get(prodId) != null && prodAndMatMappingMap.get(prodId) != 0l) || (categoryAndMatMap.get(categoryId) != null && categoryAndMatMap.get(categoryId) != 0l)) {
                // A product-level link wins over a category link and also sets the product's
                // material and the row's platform.
                if(prodAndMatMappingMap.get(prodId) != null && prodAndMatMappingMap.get(prodId) != 0l) {
                    DynamicObject mapping = idAndDynMap.get(prodAndMatMappingMap.get(prodId));
                    long newMaterialId = mapping.getLong(MATERIAL+"_id");
                    if(oldMatMaterialId != newMaterialId){
                        publishProdIds.add(prod.getLong("id"));
                    }
                    // Example: row 7 with material 202 linked to product 50 whose old mapping had
                    // material 201 sets mapping 7, status 1, type prod, materiel 202, and queues
                    // product 50 for republishing.
                    prod.set(PRODMATMAPPING, prodAndMatMappingMap.get(prodId));
                    prod.set("prodmatmappingstatus","1");
                    prod.set("prodmatmappingtype","prod");
                    prod.set("materiel",newMaterialId);
                    mapping.set("platform",prod.getString("source"));
                }else if(!"prod".equals(prod.getString(PRODMATMAPPINGTYPE))) {
                    DynamicObject mapping = idAndDynMap.get(categoryAndMatMap.get(categoryId));
                    long newMaterialId = mapping.getLong(MATERIAL+"_id");
                    // Republishes only when the product had a mapping and its material differs; a
                    // product with no previous mapping is linked without being queued.
                    if((prod.getDynamicObject(PRODMATMAPPING) != null && prod.getDynamicObject(PRODMATMAPPING).getLong(MATERIAL+"_id") != newMaterialId)){
                        publishProdIds.add(prod.getLong("id"));
                    }
                    prod.set(PRODMATMAPPING, categoryAndMatMap.get(categoryId));
                    prod.set("prodmatmappingstatus","1");
                    prod.set("prodmatmappingtype","category");
                }
            }else {
                // Product-level mappings are left alone when only a category link went away, and
                // cleared when this save removed the product from its mapping.
                if(!"prod".equals(prod.getString("prodmatmappingtype")) || prodAndMatMappingMap.get(prodId) != null){
                    prod.set(PRODMATMAPPING, 0l);
                    prod.set("prodmatmappingstatus","0");
                    prod.set("prodmatmappingtype","");
                    publishProdIds.add(prod.getLong("id"));
                }
                // Product unlinked in this save (value 0) whose category had no change in this
                // save is queued to fall back to an existing mapping of its category.
                if(prodAndMatMappingMap.get(prodId) != null && prodAndMatMappingMap.get(prodId) == 0l && categoryAndMatMap.get(categoryId) == null) {
                    List<DynamicObject> updateProds = categoryAndProdsMap.computeIfAbsent(prod.getLong(CATEGORY + "_id"), k -> new ArrayList<DynamicObject>());
                    updateProds.add(prod);
                }
            }
        }
        // Looks up stored mapping rows by category for the queued products; products whose
        // category has no mapping row stay cleared.
        if(!categoryAndProdsMap.isEmpty()){
            QFilter categoryQFilter = new QFilter(CATEGORY,QCP.in,categoryAndProdsMap.keySet());
            DynamicObjectCollection categoryMappings = QueryServiceHelper.query(PMM_PRODMATMAPPING,properties,categoryQFilter.toArray());
            for(DynamicObject categoryMapping : categoryMappings){
                List<DynamicObject> updateProds = categoryAndProdsMap.get(categoryMapping.getLong(CATEGORY));
                for(DynamicObject prod : updateProds){
                    // If several mapping rows share one category, each overwrites the product in
                    // turn and the last row read stays.
                    long newMaterialId = categoryMapping.getLong(MATERIAL);
                    if((prod.getDynamicObject(PRODMATMAPPING) != null && prod.getDynamicObject(PRODMATMAPPING).getLong(MATERIAL+"_id") != newMaterialId)){
                        publishProdIds.add(prod.getLong("id"));
                    }
                    prod.set(PRODMATMAPPING, categoryMapping.getPkValue());
                    prod.set("prodmatmappingstatus","1");
                    prod.set("prodmatmappingtype","category");
                }
            }
        }
        // Saves all loaded products, including those left unchanged by the loop.
        SaveServiceHelper.save(prods);
        // Only pool entries for republish-queued products that are in the sold state are sent to
        // soldpublish.
        QFilter qFilterProdPool = new QFilter("goods",QCP.in,publishProdIds);
        qFilterProdPool.and("mallstatus",QCP.equals, MallStatusEnum.SOLD.getVal());
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool","id",qFilterProdPool.toArray());
        List<Long> prodPoolIds = prodPools.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        if(!prodPoolIds.isEmpty()){
            // Runs soldpublish with the ishasright and isStrict variables set, and the operation
            // result is passed to CommonUtil.check.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
        }
    }

    /**
     * Fills the two change maps for one row. A removed goods or category puts its old id with 0;
     * the current goods, or failing that the current category, then maps to this row's id.
     * Example: old goods 50, new goods null, new category 9, row 7 gives prodMap {50:0} and catMap
     * {9:7}.
     */
    private void getMappingChange(DynamicObject newDyn,DynamicObject oldDyn,Map<Long,Long> categoryAndMatMap,Map<Long,Long> prodAndMatMappingMap){
        long oldGoodsId = 0l;
        long oldCategoryId  = 0l;
        if (null != oldDyn) {
            oldGoodsId = oldDyn.getLong(GOODS);
            oldCategoryId = oldDyn.getLong(CATEGORY);
        }
        DynamicObject goods = newDyn.getDynamicObject(GOODS);
        DynamicObject category = newDyn.getDynamicObject(CATEGORY);
        if (oldGoodsId != 0L && goods == null) {
            prodAndMatMappingMap.put(oldGoodsId,0l);
        }
        if (oldCategoryId != 0L && category == null) {
            categoryAndMatMap.put(oldCategoryId,0l);
        }
        // Put after the removal steps so a row that keeps the same goods replaces the 0 with its
        // own id.
        if (goods != null) {
             prodAndMatMappingMap.put(goods.getLong("id"),newDyn.getLong("id"));
        } else if (category != null) {
             categoryAndMatMap.put(category.getLong("id"),newDyn.getLong("id"));
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Runs after the transaction, so the mapping rows written here are the saved ones.
        writeEcGoodsByMapping(e);
    }

    /**
     * 根据保存好的物品-物料映射表 写入商城商品编码维护表
     */
    private void writeEcGoodsByMapping(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<Long ,String> ecGoodsMap=new HashMap<>(16);
        Set<Long> removeMappingIds = new HashSet<> (16);
        for(DynamicObject info:dataEntities){
            String platform = info.getString("platform");
            long ecgoodsId = info.getLong("ecgoods_id");
            String materialId = info.getString("material_id");
            String id = info.getString("id");
            // Rows not on the self platform are queued to write their mapping id and material onto
            // the mall goods with the same id, joined as "mappingId_materialId", e.g. 101 and 202
            // become "101_202".
            if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)){
                ecGoodsMap.put(ecgoodsId,id + "_" +materialId);
            }
            // An empty platform marks the row as removed; mall goods that point at it are cleared
            // below.
            if(StringUtils.isEmpty(platform)){
                removeMappingIds.add(info.getLong("id"));
            }
        }
        if(ecGoodsMap.size() > 0 || removeMappingIds.size() > 0){
            QFilter qFilter = new QFilter("id",QCP.in,ecGoodsMap.keySet());
            qFilter.or(new QFilter("prodmatmapping", QCP.in,removeMappingIds));
            // Loads mall goods either by queued id or by pointing at a removed mapping, from one
            // combined filter.
            DynamicObject[] mallGoods = BusinessDataServiceHelper.load("pmm_mallgoods", "prodmatmapping,material,id",qFilter.toArray());
            for(DynamicObject info:mallGoods){
                long ecGoodsId = info.getLong("id");
                long prodMatMappingId = info.getLong("prodmatmapping.id");
                // Clearing is checked first, so a mall goods row pointing at a removed mapping is
                // cleared even if it is also queued for an update.
                if(removeMappingIds.contains(prodMatMappingId)){
                    info.set("prodmatmapping_id",null);
                    info.set("material_id",null);
                }else if(null!=ecGoodsMap.get(ecGoodsId)){
                    // Splits the joined value back into mapping id and material id; both are
                    // numeric ids, so the first underscore is the separator.
                    String[] keys = ecGoodsMap.get(ecGoodsId).split("_");
                    info.set("prodmatmapping_id",keys[0]);
                    info.set("material_id",keys[1]);
                }
            }
            // Saves only when the filter matched at least one mall goods row.
            if(mallGoods.length>0){
                SaveServiceHelper.save(mallGoods);
            }
        }
    }

}
