/*
 * Validates category-to-material-group mapping rows before the batch import saves them, removing
 * every failing row from billdatas and logging a message at its start index. Rows first pass
 * required-field and standard checks, then are grouped under a
 * "goodsCategoryNumber_standardNumber" key. One mdr_goodsclass query resolves those keys. Found
 * keys leave numberRowIndexMap and, if the class is level 3 and enabled, enter the effective map;
 * keys still left afterwards are reported as not existing. Each effective key must then hold
 * exactly one row, and that row's material group must be enabled under the material standard.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.BillAssistConstant;

public class PmmCategoryMatMappingImportOp extends BatchImportPlugin {
    public PmmCategoryMatMappingImportOp() {
    }

    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 规则 编码+标准编码  多个数据只能关联一个物料分类  数据不能重复
     * 商品分类必须是标准的三级 并且是启用状态
     * @param billdatas
     * @param logger
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Groups rows by "number_standard" so that duplicates inside the file are found together;
        // keys are removed from this map as the query finds them.
        Map<String, List<ImportBillData>> numberRowIndexMap = new HashMap<>(billdatas.size());
        List<String> numberList = new ArrayList<>(billdatas.size());
        // Only the key set is read, to filter the query by standard codes; a later row with the
        // same standard replaces the earlier value.
        Map<String,ImportBillData> standardDataMap = new HashMap<>(billdatas.size());
        Iterator<ImportBillData> iterator = billdatas.iterator();
        List<String> materialGroupNumbers = new ArrayList<>(billdatas.size());
        // 获取商品分类标准
        Set<String> standardNumbers = getStandardNumbers();

        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            StringBuilder msg = checkImportValid(data, standardNumbers);
            if(msg.length() > 0){
                logger.log(data.getStartIndex(), msg.toString()).fail();
                // Removing through the iterator edits billdatas directly, so later steps and the
                // save see only rows that passed.
                iterator.remove();
                continue;
            }

            // These casts rely on checkImportValid having confirmed that all three entries are
            // present.
            Map<String, Object> goodscategory = (Map<String, Object>) data.getData().get("goodscategory");
            Map<String, Object> standardData = (Map<String, Object>) data.getData().get("standard");
            Map<String, Object> materialGroupData = (Map<String, Object>) data.getData().get("materialgroup");
            String standard = (String) standardData.get("number");
            String number = (String) goodscategory.get("number");

            numberList.add(number);

            standardDataMap.put(standard,data);

            // For example, category "A1" under standard "S1" gives key "A1_S1". The key is split
            // on '_' later, so both codes come back whole only when neither contains '_'.
            List<ImportBillData> keyRows = numberRowIndexMap.computeIfAbsent(number + '_' +standard
                    , k -> new ArrayList<>());
            keyRows.add(data);

            materialGroupNumbers.add((String) materialGroupData.get("number"));
        }

        // Reached when every row failed the basic checks, or the file had no rows.
        if(numberRowIndexMap.isEmpty()){
            return;
        }

        // Numbers and standards are filtered separately, so the query can return a number under
        // another listed standard; exact pairs are matched by rebuilding the key from each result
        // row.
        QFilter qFilter = new QFilter("number", "in", numberList);
        qFilter.and("standard.number","in",standardDataMap.keySet());
        // Must run before the loop below, because it strips every key the query found from
        // numberRowIndexMap.
        Map<String,List<ImportBillData>> effectNumberRowIndexMap = getEffectNumberRowIndexMap(numberRowIndexMap
                , qFilter, billdatas, logger);

        // Left-over keys have no goods class for that number and standard pair, so each of their
        // rows fails.
        for (Map.Entry<String, List<ImportBillData>> entry : numberRowIndexMap.entrySet()) {
            String key = entry.getKey();
            String[] keySplit = key.split("_");
            String number = keySplit[0];
            String standard = keySplit[1];
            List<ImportBillData> numberRowIndex = entry.getValue();
            String msg = ResManager.loadKDString("导入失败，商品分类.分类编码“{0}”在商品分类标准.分类标准编码“{1}”下不存在。", "PmmCategoryMatMappingImportOp_6", "scm-pmm-opplugin", new Object[]{number,standard});
            for (ImportBillData data : numberRowIndex) {
                //从导入数据里面清除，保留合法数据
                logger.log(data.getStartIndex(), msg).fail();
                billdatas.remove(data);
            }
        }
        //检查规则：编码重复的  物料分类编码必须要存在标准下
        Set<String> materialGroups = getMaterialGroups(materialGroupNumbers);

        for (Map.Entry<String, List<ImportBillData>> entry : effectNumberRowIndexMap.entrySet()) {
            String number = entry.getKey().split("_")[0];
            List<ImportBillData> numberRowIndex = entry.getValue();
            // Two rows with the same key both fail; none of them is kept.
            if(numberRowIndex.size() > 1){
                String msg = ResManager.loadKDString("存在重复商品分类.分类编码“{0}”关联物料分类，请调整一个商品分类仅能关联一个物料分类。", "PmmCategoryMatMappingImportOp_0", "scm-pmm-opplugin", new Object[]{number});
                for (ImportBillData data : numberRowIndex) {
                    //从导入数据里面清除，保留合法数据
                    logger.log(data.getStartIndex(), msg).fail();
                    billdatas.remove(data);
                }
            }else{
                ImportBillData importBillData = numberRowIndex.get(0);
                Map<String, Object> materialgroup = (Map<String, Object>) importBillData
                        .getData().get("materialgroup");
                String materialNumber = (String) materialgroup.get("number");
                // The single row fails when its material group is not an enabled group under the
                // material standard.
                if(!materialGroups.contains(materialNumber)){
                    String msg = ResManager.loadKDString("导入失败，物料分类.编码“{0}”在标准分类下已禁用或不存在，请调整。"
                            , "PmmCategoryMatMappingImportOp_8", "scm-pmm-opplugin"
                            , new Object[]{materialNumber});
                    logger.log(importBillData.getStartIndex(), msg).fail();
                    billdatas.remove(importBillData);
                }

            }
        }
    }

    private Map<String,List<ImportBillData>> getEffectNumberRowIndexMap(Map<String,List<ImportBillData>> numberRowIndexMap
            ,QFilter qFilter,List<ImportBillData> billdatas, ImportLogger logger){
        Map<String,List<ImportBillData>> effectNumberRowIndexMap = new HashMap<>(numberRowIndexMap.size());
        // try-with-resources closes the DataSet after iteration; rows come back ordered by id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PmmCategoryMatMappingImportOp.this.getClass()
                .getName(), "mdr_goodsclass", "id,number,standard.number standard,level,enable",
            new QFilter[]{qFilter}, "id")) {

            dataSet.forEach(row ->{
                String number = row.getString("number");
                String standard = row.getString("standard");
                String key = number + '_' + standard;
                // remove both looks the key up and marks it as found. A key absent from the map,
                // or a repeat result for a key already removed, is skipped.
                List<ImportBillData> effectBillData = numberRowIndexMap.remove(key);
                if(effectBillData == null){
                    return;
                }
                // Level and enable are checked in that order, so a class that is not level 3
                // reports only the level message.
                if(row.getInteger("level") != 3){
                    String msg = ResManager.loadKDString("导入失败，商品分类.分类编码“{0}”为非三级分类，请改为三级分类再导入。"
                            , "PmmCategoryMatMappingImportOp_1", "scm-pmm-opplugin"
                            , new Object[]{number});
                    for (ImportBillData data : effectBillData) {
                        //从导入数据里面清除，保留合法数据
                        logger.log(data.getStartIndex(), msg).fail();
                        billdatas.remove(data);
                    }
                }else{
                    if(!"1".equals(row.getString("enable"))){
                        String msg = ResManager.loadKDString("导入失败，商品分类.分类编码“{0}”已禁用，不能导入。"
                                , "PmmCategoryMatMappingImportOp_7", "scm-pmm-opplugin"
                                , new Object[]{number});
                        for (ImportBillData data : effectBillData) {
                            //从导入数据里面清除，保留合法数据
                            logger.log(data.getStartIndex(), msg).fail();
                            billdatas.remove(data);
                        }
                    }else{
                        // Only level-3, enabled classes reach the effective map that beforeSave
                        // checks for duplicates and material groups.
                        effectNumberRowIndexMap.put(key,effectBillData);
                    }
                }
            });
        }
        return effectNumberRowIndexMap;
    }

    private StringBuilder checkImportValid(ImportBillData data, Set<String> standardNumbers) {
        Map<String, Object> goodscategory = (Map<String, Object>) data.getData().get("goodscategory");
        Map<String, Object> standardData = (Map<String, Object>) data.getData().get("standard");
        Map<String, Object> materialgroup = (Map<String, Object>) data.getData().get("materialgroup");

        StringBuilder msg = new StringBuilder();
        // Each missing entry appends its own message, so one row can collect up to three.
        if(standardData == null){
            msg.append(ResManager.loadKDString("请填写“商品分类标准”。", "PmmCategoryMatMappingImportOp_2", "scm-pmm-opplugin"
                    , new Object[0]));
        }
        if(goodscategory == null){
            msg.append(ResManager.loadKDString("请填写“商品分类”。", "PmmCategoryMatMappingImportOp_4", "scm-pmm-opplugin"
                    , new Object[0]));
        }
        if(materialgroup == null){
            msg.append(ResManager.loadKDString("请填写“物料分类”。", "PmmCategoryMatMappingImportOp_5", "scm-pmm-opplugin"
                    , new Object[0]));
        }
        // Returns before reading a number from a missing entry.
        if(standardData == null || goodscategory == null || materialgroup == null) {
            return msg;
        }
        String standard = (String) standardData.get("number");

        // The standard must be one of the admitted, enabled standards of the current tenant, or
        // the code that getStandardNumbers always accepts.
        if(!standardNumbers.contains(standard)){
            msg.append(ResManager.loadKDString("导入失败，商品分类标准.分类标准编码“{0}”已禁用或不存在，不能导入。"
                    , "PmmCategoryMatMappingImportOp_3", "scm-pmm-opplugin", new Object[]{standard}));
        }
        return msg;
    }

    private Set<String> getStandardNumbers(){
        // Enabled pmm_ecadmit records with openstatus "2" in the current tenant supply the
        // accepted standard codes.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("openstatus", "=", "2")
               .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
        
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pmm_ecadmit",
                "id,number,name,platform,standard.id,standard.number,standard.name", new QFilter[]{qFilter},
                "platform desc");
        // Collected into a set, so several records sharing one standard give one entry.
        Set<String> numbers = dynamicObjects.stream().map(e -> e.getString("standard.number"))
                .collect(Collectors.toSet());
        // 该分类标准编码始终视为有效
        numbers.add("00000801");
        return numbers;
    }
    
    /**
     * 通过编码获取物料分类
     * @param materialGroupNumbers
     * @return
     */
    private Set<String> getMaterialGroups(List<String> materialGroupNumbers) {
    	Set<String> materialGroups = new HashSet<>(materialGroupNumbers.size());
    	// Only numbers of enabled groups under BillAssistConstant.MATERIAL_STANDARD_ID are
    	// returned.
    	QFilter qFilter = new QFilter("number", "in", materialGroupNumbers);
    	qFilter.and(new QFilter("standard", "=", BillAssistConstant.MATERIAL_STANDARD_ID));
    	qFilter.and(new QFilter("enable", "=", "1"));
    	try (
    			DataSet dataSet = QueryServiceHelper.queryDataSet(PmmCategoryMatMappingImportOp.this.getClass()
                    .getName(), "bd_materialgroup", "number,standard",
                qFilter.toArray(), null);) {    		
    		dataSet.forEach(row ->{
    			 materialGroups.add(row.getString("number"));
    		});
    	}
    	return materialGroups;
    }
    
}
