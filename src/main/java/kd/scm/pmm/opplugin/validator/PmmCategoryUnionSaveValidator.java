/*
 * Checks category-union records, each linking one e-commerce class (ecclass) to one self-built
 * class (selfclass), before save. Records with mulecclass entries are skipped everywhere. For the
 * rest, validate gathers class ids and loads lookups: the current tenant's opened platforms, each
 * class's standard, and stored unions per e-commerce class. It then makes two passes. The first
 * runs a chain of status, enable, level, platform, standard and existing-link checks and counts
 * e-commerce ids. The second reports duplicates within the batch and class standards that are not
 * allowed.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品分类关联，保存校验器
 *
 */
public class PmmCategoryUnionSaveValidator extends AbstractValidator {

    /**
     * Entities with entries in mulecclass skip both lookup collection and the later checks; the
     * unions built from their classes are checked when they are saved.
     */
    @Override
    public void validate() {
        // ecIds holds only e-commerce class ids for the stored-union lookup. allMdrClassId holds
        // both class ids of every record, for the standard lookup.
        Set<Long> ecIds = new HashSet<>(16);
        Set<Long> allMdrClassId = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            if (info.getDynamicObjectCollection("mulecclass").size() > 0) {
                continue;
            }
            ecIds.add(info.getLong("ecclass.id"));
            allMdrClassId.add(info.getLong("ecclass.id"));
            allMdrClassId.add(info.getLong("selfclass.id"));
        }
        
        // When every record has mulecclass entries, no lookups run and no error is added.
        if(ecIds.size() >0){
            // The opened-platform query runs twice, once here and once inside getPlatformMap.
            Set<Long> standardIds = getStandardSet();
            Map<String, DynamicObject> platFormMap = getPlatformMap();
            // Maps each class id, e-commerce or self-built, to its standard id. A class not found
            // in mdr_goodsclass is absent, and the standard checks then skip it.
            Map<Long, Long> mdrClassMap = getMdrClassMap(allMdrClassId);
            // Maps each e-commerce class id to the id of a stored union already using it.
            Map<Long, Long> ecCategoryMap = getEcCategoryMap(ecIds);
            Map<Long, Integer> ecIdsMap = new HashMap<>(16); //存储校验的电商分类,   用于判断是否存在重复电商分类
            
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject info = extendedDataEntity.getDataEntity();
                if (info.getDynamicObjectCollection("mulecclass").size() > 0) {
                    continue;
                }
                long ecId = info.getLong("ecclass.id");
                long ecStandard = info.getLong("ecclass.standard.id");
                String ecNumber = info.getString("ecclass.number");
                String selfNumber = info.getString("selfclass.number");
                String platform = info.getString("platform");
                
                //校验  商品分类是否已停用 商品分类是否已核准 商品分类是否正确  平台是否已开通     
                String ecStatus = info.getString("ecclass.status");
                String ecEnable = info.getString("ecclass.enable");
                String ecLevel = info.getString("ecclass.level");
                String selfStatus = info.getString("selfclass.status");
                String selfEnable = info.getString("selfclass.enable");
                String selfLevel = info.getString("selfclass.level");
                // The conditions form an else-if chain, so only the first failure is reported and
                // the later checks do not run for that record. A null status, enable or level
                // skips that condition. Approved means status C, enabled means enable 1, and the
                // level must be 3.
                if(null != ecStatus && !ecStatus.equals("C")){
                    String msg = ResManager.loadKDString("商品分类编码{0}未核准，请检查。", "PmmCategoryUnionSaveValidator_6", "scm-pmm-opplugin",new Object[]{ecNumber});
                    addErrorMessage(extendedDataEntity, msg);
                }else if(null != selfStatus && !selfStatus.equals("C")) {
                    String msg = ResManager.loadKDString("商品分类编码{0}未核准，请检查。", "PmmCategoryUnionSaveValidator_6", "scm-pmm-opplugin",new Object[]{selfNumber});
                    addErrorMessage(extendedDataEntity, msg);
                } else if( null != ecEnable && !ecEnable.equals("1")){
                    String msg = ResManager.loadKDString("商品分类编码“{0}”已禁用，请检查。", "PmmCategoryUnionSaveValidator_7", "scm-pmm-opplugin",new Object[]{ecNumber});
                    addErrorMessage(extendedDataEntity, msg);
                } else if( null != selfEnable && !selfEnable.equals("1")){
                    String msg = ResManager.loadKDString("商品分类编码“{0}”已禁用，请检查。", "PmmCategoryUnionSaveValidator_7", "scm-pmm-opplugin",new Object[]{selfNumber});
                    addErrorMessage(extendedDataEntity, msg);
                } else if(null != ecLevel && !ecLevel.equals("3")){
                    String msg = ResManager.loadKDString("商品分类编码{0}非三级商品分类，请检查。", "PmmCategoryUnionSaveValidator_8", "scm-pmm-opplugin",new Object[]{ecNumber});
                    addErrorMessage(extendedDataEntity, msg);
                } else if(null != selfLevel && !selfLevel.equals("3")){
                    String msg = ResManager.loadKDString("商品分类编码{0}非三级商品分类，请检查。", "PmmCategoryUnionSaveValidator_8", "scm-pmm-opplugin",new Object[]{selfNumber});
                    addErrorMessage(extendedDataEntity, msg);
                } else{
                    // The count is 1 the first time an e-commerce id is seen and 2 on any later
                    // record, so it never exceeds 2. Only records that passed the chain above are
                    // counted.
                    int count = 1;
                    if (ecIdsMap.containsKey(ecId)) {
                        count++;
                    }
                    ecIdsMap.put(ecId, count);

                    // A platform missing from the opened-platform map, including one whose row did
                    // not match the enable, openstatus or tenant filter, gives this error.
                    if (!platFormMap.containsKey(platform)) {
                        String msg = ResManager.loadKDString("电商平台还未开通,请开通。", "PmmCategoryUnionSaveValidator_4", "scm-pmm-opplugin",new Object[]{ecNumber});
                        addErrorMessage(extendedDataEntity, msg);
                    } else {
                        DynamicObject dynamicObject = platFormMap.get(platform);
                        long standard = dynamicObject.getLong("standard.id");
                        // The e-commerce class must belong to the same standard as the platform
                        // chosen on the record.
                        if (ecStandard != standard) {
                            String msg = ResManager.loadKDString("电商分类“{0}”在“{1}”分类标准中不存在，请检查。", "PmmCategoryUnionSaveValidator_5", "scm-pmm-opplugin",new Object[]{ecNumber, dynamicObject.getString("name")});
                            addErrorMessage(extendedDataEntity, msg);
                        } else {
                            // A stored union for this e-commerce class whose id differs from this
                            // record's id means the class is already linked elsewhere. Re-saving
                            // that same union passes.
                            if (null != ecCategoryMap.get(ecId) && ecCategoryMap.get(ecId) != info.getLong("id")) {
                                String msg = ResManager.loadKDString("电商分类“{0}”已关联自建分类，无法关联其他自建分类。", "PmmCategoryUnionSaveValidator_0", "scm-pmm-opplugin",new Object[]{ecNumber});
                                addErrorMessage(extendedDataEntity, msg);
                            }
                        }
                    }
                }       
            }
            
            // Runs over every entity without mulecclass entries, including ones that already received
            // an error above, so an entity can receive several messages.
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject info = extendedDataEntity.getDataEntity();
                if (info.getDynamicObjectCollection("mulecclass").size() > 0) {
                    continue;
                }
                long ecId = info.getLong("ecclass.id");
                long selfId = info.getLong("selfclass.id");
                String ecNumber = info.getString("ecclass.number");
                String selfNumber = info.getString("selfclass.number");
                
                //存在重复电商分类
                if (ecIdsMap.get(ecId) != null && ecIdsMap.get(ecId) > 1) {
                    String msg = ResManager.loadKDString("电商分类“{0}”关联的自建分类存在多条数据，请保证一个电商分类只能关联一个自建分类。", "PmmCategoryUnionSaveValidator_1", "scm-pmm-opplugin",new Object[]{ecNumber});
                    addErrorMessage(extendedDataEntity, msg);
                }
            
                // The e-commerce class's standard must be one of the opened platforms' standards.
                if (null != mdrClassMap.get(ecId) && !standardIds.contains(mdrClassMap.get(ecId)) ) {
                    String msg = ResManager.loadKDString("电商分类编码“{0}”在电商分类标准不存在或已禁用。", "PmmCategoryUnionSaveValidator_2", "scm-pmm-opplugin",new Object[]{ecNumber});
                    addErrorMessage(extendedDataEntity, msg);
                }
                
                // A self-built class's standard must equal the single standard id fixed in this
                // line. Classes without a looked-up standard are skipped.
                if(null != mdrClassMap.get(selfId) && mdrClassMap.get(selfId) != Long.parseLong("944841720602823680")){
                    String msg = ResManager.loadKDString("自建分类编码“{0}”在自建分类标准不存在或已禁用。", "PmmCategoryUnionSaveValidator_3", "scm-pmm-opplugin",new Object[]{selfNumber});
                    addErrorMessage(extendedDataEntity, msg);
                }
            }
            
        }
        
    }
    
    /**查询传递的分类id对应的分类标准
     * 
     * @param allMdrClassId 商品分类id集合
     * @return 分类id和分类标准id的键值对
     */
    private Map<Long, Long> getMdrClassMap(Set<Long> allMdrClassId){
        // One query over all the ids. Ids with no row are simply missing from the result.
        Map<Long, Long> mdrClassMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", allMdrClassId);
        DynamicObjectCollection infoCol = QueryServiceHelper.query( "mdr_goodsclass", "id,standard.id", qFilter.toArray());
        for(DynamicObject info : infoCol){
            long classId = info.getLong("id");
            long standard = info.getLong("standard.id");
            mdrClassMap.put(classId, standard);
        }
        return mdrClassMap;
    }
    
    /**查询已存在的电商分类关联记录
     * 
     * @param ecIds 电商分类id集合
     * @return 电商分类id和关联记录id的键值对
     */
    private Map<Long, Long> getEcCategoryMap(Set<Long> ecIds){
        // If several stored unions share an e-commerce class, the map keeps whichever row comes
        // last.
        QFilter qFilter = new QFilter("ecclass.id", "in", ecIds);
        DynamicObjectCollection infoCol = QueryServiceHelper.query( "pmm_categoryunion", "id,selfclass.id,ecclass.id", qFilter.toArray());
        Map<Long, Long> ecMap = new HashMap<>(16);
        for(DynamicObject info : infoCol){
            long id = info.getLong("id");
            long ecId = info.getLong("ecclass.id");
            ecMap.put(ecId, id);
        }
        return ecMap;
    }
    
    /**获取当前已开通电商平台的分类标准
     * 
     * @return 电商平台数据集合
     */
    private DynamicObjectCollection getStandardDyos(){
        // Selects enabled pmm_ecadmit rows with openstatus 2 that belong to the tenant of the
        // current request, sorted by platform descending.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("openstatus", "=", "2").and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
        return QueryServiceHelper.query("pmm_ecadmit", "standard.id,platform,name", new QFilter[]{qFilter}, "platform desc");
    }  
    
    /**获取当前已开通电商平台的Map集合
     * 
     * @return 平台集合
     */
    private Map<String, DynamicObject> getPlatformMap(){
        // Indexed by platform. A repeated platform keeps its last row.
        DynamicObjectCollection standardDyos = getStandardDyos();
        Map<String, DynamicObject> platformMap = new HashMap<>(16);
        for (DynamicObject row : standardDyos) {
            platformMap.put(row.getString("platform"), row);
        }
        return platformMap;
    }
    
    /**获取当前已开通电商平台的分类标准Set集合
     * 
     * @return 分类标准id集合
     */
    private Set<Long> getStandardSet(){
        // Collects just the standard ids from the same opened-platform rows, for membership
        // checks.
        DynamicObjectCollection standardDyos = getStandardDyos();
        Set<Long> standardIds = new HashSet<>(16);
        for (DynamicObject row : standardDyos) {
            standardIds.add(row.getLong("standard.id"));
        }
        return standardIds;
    }
}
