/*
 * Prevents a goods category from being mapped to more than one material category. Batch entities
 * are grouped by goodscategory id, and one DataSet query fetches the stored pmm_categorymatmapping
 * rows for those categories. Each stored row is then compared with every batch entity in the same
 * category. The DataSet is closed in a finally block even if checking throws.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 商品分类关联物料分类校验器
 */
public class PmmCategoryMatMappingSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Keyed by category id; every entity of the batch with that category is kept and checked.
        Map<Long, List<ExtendedDataEntity>> idAndDynMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            idAndDynMap.computeIfAbsent(dynamicObject.getLong("goodscategory_id"), k -> new ArrayList<>()).add(extendedDataEntity);
        }

        // The filter uses the map's keys, so only stored mappings for categories present in this
        // batch are read, ordered by id.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_categorymatmapping",
                "id,goodscategory.id goodscategory,goodscategory.number number,goodscategory.name name"
                , new QFilter[]{
                        new QFilter("goodscategory.id", "in", idAndDynMap.keySet())
                }, "id");

        try {
            dataSet.forEach(row -> {
                // The empty-list default means a row whose category is not a key in the map is
                // simply passed over.
                for (ExtendedDataEntity extendedDataEntity : idAndDynMap.getOrDefault(row.getLong("goodscategory"), Collections.emptyList())) {
                    // An entity with the same id as the stored row is that record being saved
                    // again and passes. A new record (for example id 0 against a stored id) gets
                    // the error. Batch entities are compared only with stored rows, not with each
                    // other.
                    if (extendedDataEntity.getDataEntity().getLong("id") != row.getLong("id") ) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品分类（分类编码：{0}，分类名称：{1}）已关联物料分类，无法关联其他物料分类。"
                                        , "PmmCategoryMatMappingSaveValidator_0", "scm-pmm-opplugin"
                                , row.getString("number"), row.getString("name")));
                    }
                }
            });
        } finally {
            if (dataSet!=null) dataSet.close();
        }

    }
}
