/*
 * Checks each row of a batch import that maps goods, ec goods, goods categories or purchase types
 * to materials, and rejects bad rows before they are saved. beforeSave files each row under a
 * "number_platform" key for its kind, reading a blank platform as "1". It then rejects rows that
 * fill more than one kind, keys shared by several rows, and, for a "new" import, keys already
 * stored in pmm_prodmatmapping. Rejected rows are logged as failed and taken out of billdatas, and
 * the duplicate and existing-mapping checks also drop their keys so later steps skip them. Goods
 * and ec goods rows are then added under their category, and the last check rejects rows whose
 * material lies outside the material group mapped to that category.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.BillAssistConstant;

public class PmmProdMatMappingImportOp extends BatchImportPlugin {

    private static final String SPLIT = "_";

    @Override
    protected boolean isForceBatch() {
        // Forces batch handling, so beforeSave gets a list of rows; the duplicate checks compare
        // only the rows within the list they are given.
        return true;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // importtype is read here; only the value "new" turns on the check against stored mappings
        // further down.
        Map<String, Object> option = this.ctx.getOption();
        Object importtype = option.get("importtype");
        super.beforeSave(billdatas, logger);
        // Each of these four maps holds the rows for one key of the form number + "_" + platform,
        // so the same number on two platforms gives two separate keys.
        Map<String, List<ImportBillData>> goodsNumber2BillDataMap = new HashMap<>(billdatas.size());
        Map<String, List<ImportBillData>> ecGoodsNumber2BillDataMap = new HashMap<>(billdatas.size());
        Map<String, List<ImportBillData>> categoryNumber2BillDataListMap = new HashMap<>(billdatas.size());
        Map<String, List<ImportBillData>> purchaseTypeNumbers = new HashMap<>(billdatas.size());
        // Only the keys are filled in the loop, each with a null value; checkCategoryMappingValid
        // later puts in each material's group id.
        Map<String, Long> materialNumber2GroupMap = new HashMap<>(billdatas.size());
        Iterator<ImportBillData> iterator = billdatas.iterator();

        while(iterator.hasNext()) {
            ImportBillData billdata = iterator.next();
            Map<String, Object> goods = (Map)billdata.getData().get("goods");
            Map<String, Object> ecGoods = (Map)billdata.getData().get("ecgoods");
            Map<String, Object> category = (Map)billdata.getData().get("category");
            Map<String, Object> purchasetype = (Map<String, Object>) (billdata.getData().get("purchasetype"));
            Map<String, Object> material = (Map)billdata.getData().get("material");
            String platform = (String) billdata.getData().get("platform");
            if(StringUtils.isBlank(platform)){
                // For example, goods "G01" with a blank platform gets the key "G01_1". The later
                // steps read a blank stored platform the same way.
                platform = "1";
            }
            //对于商品，商品分类，采购类型只能存在一个字段
            if ((((goods != null || ecGoods != null) && category != null) || ((goods != null || ecGoods != null) && purchasetype != null)) || (category != null && purchasetype != null)) {
                String msg = ResManager.loadKDString("引入失败：只能填写“商品”，“商品分类”，“采购类型”中的一个，请重新填写。", "PmmProdMatMappingImportOp_0", "scm-pmm-opplugin", new Object[0]);
                logger.log(billdata.getStartIndex(), msg).fail();
                // The removal goes through the iterator, so the rejected row leaves billdatas
                // without breaking the loop.
                iterator.remove();
            }else {
                if (goods != null) {
                    List<ImportBillData> importBillData = goodsNumber2BillDataMap.computeIfAbsent(goods.get("number") + SPLIT + platform, k -> new ArrayList<>());
                    importBillData.add(billdata);
                }
                if (ecGoods != null) {
                    List<ImportBillData> importBillData = ecGoodsNumber2BillDataMap.computeIfAbsent(ecGoods.get("number") + SPLIT + platform, k -> new ArrayList<>());
                    importBillData.add(billdata);
                }
                if (category != null) {
                    List<ImportBillData> importBillData = categoryNumber2BillDataListMap.computeIfAbsent(category.get("number") + SPLIT + platform, k -> new ArrayList<>());
                    importBillData.add(billdata);
                }
                if (purchasetype != null) {
                    List<ImportBillData> importBillData = purchaseTypeNumbers.computeIfAbsent(purchasetype.get("number") + SPLIT + platform, k -> new ArrayList<>());
                    importBillData.add(billdata);
                }
                if (material != null) {
                    // Only the material number is kept; a row with no material adds nothing here.
                    materialNumber2GroupMap.put((String) material.get("number"), null);
                }
            }
        }
        //判断是否存在重复数据
        removeRepetitionData(billdatas, goodsNumber2BillDataMap, logger, ResManager.loadKDString("导入失败，商品.商品编码“%s”存在多条数据重复关联，请调整一个商品只能关联一个物料。", "PmmProdMatMappingImportOp_1", "scm-pmm-opplugin", new Object[0]));
        // Duplicate checks run before the category merge, so several goods that share one category
        // are not reported as duplicates of that category.
        removeRepetitionData(billdatas, ecGoodsNumber2BillDataMap, logger, ResManager.loadKDString("导入失败，商品.商品编码“%s”存在多条数据重复关联，请调整一个商品只能关联一个物料。", "PmmProdMatMappingImportOp_1", "scm-pmm-opplugin", new Object[0]));
        removeRepetitionData(billdatas, categoryNumber2BillDataListMap, logger, ResManager.loadKDString("导入失败，商品分类.分类编码“%s”存在多条数据重复关联，请调整一个商品分类只能关联一个物料。", "PmmProdMatMappingImportOp_2", "scm-pmm-opplugin", new Object[0]));
        removeRepetitionData(billdatas, purchaseTypeNumbers, logger, ResManager.loadKDString("导入失败，采购类型“%s”存在多条数据重复关联，请调整一个采购类型只能关联一个物料。", "PmmProdMatMappingImportOp_3", "scm-pmm-opplugin", new Object[0]));
        //检查“商品编码”是否已存在对应表   新增
        if("new".equals(importtype)) {
            removeHasMappingData(billdatas, goodsNumber2BillDataMap, logger, "goods.number", ResManager.loadKDString("导入失败，商品.商品编码“%s”已存在对应表。", "PmmProdMatMappingImportOp_4", "scm-pmm-opplugin", new Object[0]));
            removeHasMappingData(billdatas, ecGoodsNumber2BillDataMap, logger, "ecgoods.number", ResManager.loadKDString("导入失败，商品.商品编码“%s”已存在对应表。", "PmmProdMatMappingImportOp_4", "scm-pmm-opplugin", new Object[0]));
            removeHasMappingData(billdatas, categoryNumber2BillDataListMap, logger, "category.number", ResManager.loadKDString("导入失败，商品分类.分类编码“%s”已存在对应表。", "PmmProdMatMappingImportOp_5", "scm-pmm-opplugin", new Object[0]));
            removeHasMappingData(billdatas, purchaseTypeNumbers, logger, "purchasetype.number", ResManager.loadKDString("导入失败，采购类型.编码“%s”已存在对应表。", "PmmProdMatMappingImportOp_6", "scm-pmm-opplugin", new Object[0]));
        }
        // The merge runs after the removals above, so goods rows that were already rejected are
        // not added to any category list.
        translateCategoryMappingByGoodsMapping(goodsNumber2BillDataMap, categoryNumber2BillDataListMap);
        translateCategoryMappingByEcGoodsMapping(ecGoodsNumber2BillDataMap, categoryNumber2BillDataListMap);
        //跟已选物料比较
        checkCategoryMappingValid(categoryNumber2BillDataListMap, materialNumber2GroupMap, billdatas, logger);
    }



    /**
     * @Description 根据ec+商品对应表，将商品编码转换成商品分类映射对应表
     */
    private void translateCategoryMappingByEcGoodsMapping(Map<String, List<ImportBillData>> ecGoodsNumber2BillDataMap, Map<String, List<ImportBillData>> categoryNumber2BillDataListMap) {
        if (ecGoodsNumber2BillDataMap.isEmpty()) {
            return;
        }
        // Each key is cut at its last "_" to get the bare number; for "A_B_1" the query uses
        // "A_B".
        QFilter qFilter = new QFilter("number", "in", ecGoodsNumber2BillDataMap.keySet().stream().map(key -> key.substring(0, key.lastIndexOf(SPLIT))).collect(Collectors.toSet()));
        // Ec goods are queried by bare number; each one's number and platform (source) rebuild the
        // key, and its rows join the list under its group's category number and platform, created on first use.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pbd_mallgoods", "number,source,group.number categoryNumber", qFilter.toArray(), null);

        try {
            dataSet.forEach(row -> {
                List<ImportBillData> importBillData = categoryNumber2BillDataListMap.computeIfAbsent(row.getString("categoryNumber") + SPLIT + row.getString("source"), k -> new ArrayList<>());
                importBillData.addAll(ecGoodsNumber2BillDataMap.getOrDefault(row.getString("number") + SPLIT + row.getString("source"), new ArrayList<>()));
            });
        } catch (Throwable error) {
            try {
                dataSet.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }

            throw error;
        }

        dataSet.close();
    }

    /**
     * @Description 移除重复的numbersMap中重复的数据
     */
    private void removeRepetitionData(List<ImportBillData> billdatas, Map<String, List<ImportBillData>> numbersMap, ImportLogger logger, String errorMeg) {
        Iterator<Map.Entry<String, List<ImportBillData>>> iterator = numbersMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, List<ImportBillData>> entry = iterator.next();
            List<ImportBillData> importBillDataList = entry.getValue();
            // A key with two or more rows fails all of them, not just the extra ones, and each log
            // message shows the full key, for example "G01_1".
            if (importBillDataList.size() > 1) {
                for(ImportBillData importBillData : importBillDataList) {
                    billdatas.remove(importBillData);
                    logger.log( importBillData.getStartIndex(), String.format(errorMeg, entry.getKey())).fail();
                }
                // Dropping the key keeps the existing-mapping check, the category merge and the
                // group check from seeing these rows again.
                iterator.remove();
            }
        }
    }

    /**
     * @Description 移除已有对应表的数据
     */
    private void removeHasMappingData(List<ImportBillData> billdatas, Map<String, List<ImportBillData>> numbersMap, ImportLogger logger, String property, String errorMeg) {
        // Holds the bare numbers for a single "in" query; keys that differ only by platform give
        // one number.
        Set<String> propertyValueSet = new HashSet<>(numbersMap.size());
        for (String key : numbersMap.keySet()){
            // Only the part before the last "_" is queried, because the stored property holds the
            // bare number without the platform, and a number may hold "_" itself.
            propertyValueSet.add(key.substring(0, key.lastIndexOf(SPLIT)));
        }
        // property names a field path such as "goods.number"; its value is read back under the
        // alias "number".
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodmatmapping", "platform," + property +" number", new QFilter[]{new QFilter(property, "in", propertyValueSet)}, null);
        try {
            dataSet.forEach(row -> {
                // A row is rejected only when both number and platform match a stored mapping. The
                // same number on another platform is kept. remove also takes the key out of the
                // map, so later steps skip those rows. A blank stored platform counts as the import's default "1".
                String platform = row.getString("platform");
                List<ImportBillData> importBillDataList = numbersMap.remove(row.getString("number") + SPLIT + (StringUtils.isBlank(platform) ? "1" : platform));
                if(importBillDataList != null) {
                    for(ImportBillData importBillData : importBillDataList) {
                        billdatas.remove(importBillData);
                        // Unlike the duplicate message, this one shows the bare stored number
                        // without the platform.
                        logger.log( importBillData.getStartIndex(), String.format(errorMeg, row.getString("number"))).fail();
                    }
                }
            });
        } catch (Throwable error) {
            try {
                dataSet.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
        dataSet.close();
    }

    /**
     * @Description 根据商品对应表，将商品编码转换成商品分类映射对应表
     */
    private void translateCategoryMappingByGoodsMapping(Map<String, List<ImportBillData>> goodsNumber2BillDataMap, Map<String, List<ImportBillData>> categoryNumber2BillDataListMap) {
        if(goodsNumber2BillDataMap.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("number", "in", goodsNumber2BillDataMap.keySet().stream().map(key -> key.substring(0, key.lastIndexOf(SPLIT))).collect(Collectors.toSet()));
        // Goods are looked up in pmm_prodmanage by bare number to find their category; number and
        // platform (source) rebuild the key. Their rows join that category and platform's list, created on first use.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodmanage", "number,source,category.number categoryNumber", qFilter.toArray(), null);
        try {
            dataSet.forEach(row -> {
                // A product that returns several rows with different sources adds rows only under
                // the keys that match a filed goods key; the others just create empty category
                // lists.
                List<ImportBillData> importBillData = categoryNumber2BillDataListMap.computeIfAbsent(row.getString("categoryNumber") + SPLIT + row.getString("source"), k -> new ArrayList<>());
                // getOrDefault adds nothing when this number and source were not filed, for
                // example when the import gave another platform.
                importBillData.addAll(goodsNumber2BillDataMap.getOrDefault(row.getString("number") + SPLIT + row.getString("source"), new ArrayList<>()));
            });
        } catch (Throwable error) {
            try {
                dataSet.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }

            throw error;
        }
        dataSet.close();
    }

    /**
     * @Description 校验商品分类是否已经有对应物料表，并且物料编码在物料各分组
     */
    private void checkCategoryMappingValid(Map<String, List<ImportBillData>> categoryNumber2BillDataListMap, Map<String, Long> materialNumber2GroupMap, List<ImportBillData> billdatas, ImportLogger logger) {
        // Nothing to check when no row was filed under a category, either directly or through its
        // goods.
        if(categoryNumber2BillDataListMap.isEmpty()) {
            return;
        }
        // Keyed by bare category number; if a category has several stored mappings, the last row
        // read wins.
        Map<String, Long> categoryMapping = new HashMap<>(categoryNumber2BillDataListMap.size());
        // Category keys are number_platform; mappings hold bare numbers.
        QFilter mappingQFilter = new QFilter("goodscategory.number", "in", categoryNumber2BillDataListMap.keySet().stream().map(key -> key.substring(0, key.lastIndexOf(SPLIT))).collect(Collectors.toSet()));
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_categorymatmapping", "materialgroup,goodscategory.number goodscategory", mappingQFilter.toArray(), null);
        try {
            dataSet.forEach(row -> {
                categoryMapping.put(row.getString("goodscategory"), row.getLong("materialgroup"));
            });
        } catch (Throwable error) {
            try {
                dataSet.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }

            throw error;
        }
        dataSet.close();
        // With no stored category mapping, no row can break the group rule, so the material lookup
        // is skipped.
        if(categoryMapping.isEmpty()) {
            return;
        }

        // Only group entries under the standard given by BillAssistConstant.MATERIAL_STANDARD_ID
        // are read; a material with several such entries keeps the last one.
        QFilter qFilter = new QFilter("material.number", "in", materialNumber2GroupMap.keySet());
        qFilter.and(new QFilter("standard", "=", BillAssistConstant.MATERIAL_STANDARD_ID));
        DataSet materialGroupSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "material.number material,group.id group", qFilter.toArray(), null);
        try {
            materialGroupSet.forEach(row -> {
                materialNumber2GroupMap.put(row.getString("material"), row.getLong("group"));
            });
        } catch (Throwable error) {
            try {
                materialGroupSet.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }

            throw error;
        }
        materialGroupSet.close();
        for (Map.Entry<String, List<ImportBillData>> entry : categoryNumber2BillDataListMap.entrySet()) {
            String categoryNumber = entry.getKey();
            // The platform is cut off, so one category mapping applies to that category on every
            // platform.
            Long materialGroupId = categoryMapping.get(categoryNumber.substring(0, categoryNumber.lastIndexOf(SPLIT)));
            // A missing or zero group id means the category has no group to enforce, and its rows
            // are left in place.
            if (materialGroupId != null && materialGroupId != 0L) {
                List<ImportBillData> importBillDataList = entry.getValue();
                Iterator<ImportBillData> iterator = importBillDataList.iterator();
                while (iterator.hasNext()) {
                    ImportBillData importBillData = iterator.next();
                    Map<String, Object> material = (Map<String, Object>) importBillData.getData().get("material");
                    // A material with no group entry still maps to null, so it never equals the
                    // group id and its row is rejected.
                    if (!materialGroupId.equals(materialNumber2GroupMap.get(material.get("number")))) {
                        Map<String, Object> goods = (Map<String, Object>) importBillData.getData().get("goods");
                        Map<String, Object> category = (Map<String, Object>) importBillData.getData().get("category");
                        Map<String, Object> ecGoods = (Map)importBillData.getData().get("ecgoods");
                        // The message names the goods, the ec goods or the category number,
                        // checked in that order; a row with none of the three keeps an empty
                        // message and stays in place.
                        String msg = "";
                        if (goods != null) {
                            msg = ResManager.loadKDString("商品.商品编码“{0}”所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。", "PmmProdMatMappingImportOp_7", "scm-pmm-opplugin", new Object[]{goods.get("number")});
                        }else if (ecGoods != null) {
                            msg = ResManager.loadKDString("商品.商品编码“{0}”所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。", "PmmProdMatMappingImportOp_7", "scm-pmm-opplugin", new Object[]{ecGoods.get("number")});
                        } else if (category != null) {
                            msg = ResManager.loadKDString("商品分类.分类编码“{0}”已映射物料分类，ERP物料不属于对应分类，请修改。", "PmmProdMatMappingImportOp_8", "scm-pmm-opplugin", new Object[]{category.get("number")});
                        }

                        if(msg.length() > 0) {
                            // Only billdatas loses the row; categoryNumber2BillDataListMap is not
                            // changed, since nothing reads it after this loop.
                            billdatas.remove(importBillData);
                            logger.log(importBillData.getStartIndex(), msg).fail();
                        }
                    }
                }
            }
        }

    }
}
