/*
 * Keeps the links between e-commerce standard classes and goods industry classes consistent when
 * union records are saved. Before the transaction it records which class ids the stored records
 * pointed at. After the transaction, each saved row that has a multi-select list of e-commerce
 * classes is expanded into one union record per class. Stale or duplicate records for the same
 * goods class are deleted, and missing records are created through a nested save. It then writes a
 * selfclassification text onto the linked goods classes and clears that text on classes that lost
 * every link; the ecIds and selfIds fields carry state from the before hook to the after hook.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.opplugin.validator.PmmCategoryUnionSaveValidator;

/**
 * 关联电商标准分类和商品行业分类 保存后端插件
 */
public class PmmCategoryUnionSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the class references and the platform onto the data entities, so the hooks below can
     * read ecclass.id, selfclass.id and selfclass.name without extra queries.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //电商标准分类字段名
        e.getFieldKeys().add("ecclass.id");
        e.getFieldKeys().add("ecclass.number");
        e.getFieldKeys().add("ecclass.status");//数据状态：处理数据，判断最低级
        e.getFieldKeys().add("ecclass.enable");//使用状态：处理数据，判断最低级
        e.getFieldKeys().add("ecclass.level");
        //商品行业分类字段名
        e.getFieldKeys().add("selfclass.id");
        e.getFieldKeys().add("selfclass.number");
        e.getFieldKeys().add("selfclass.name");
        e.getFieldKeys().add("selfclass.status");
        e.getFieldKeys().add("selfclass.enable");
        e.getFieldKeys().add("selfclass.level");
        //渠道标准
        e.getFieldKeys().add("platform");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PmmCategoryUnionSaveValidator());
    }

    /**
     * Holds the e-commerce class ids that the stored versions of the records pointed at before
     * this save; updateClassBlank compares them, and selfIds below, with what is still linked
     * afterwards.
     */
    private Set<Long> ecIds = new HashSet<>(16);

    private Set<Long> selfIds = new HashSet<>(16);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject info : dataEntities) {
            // Rows with id 0 are skipped, since only rows that already have an id can be looked up
            // in the table.
            if (0 != info.getLong("id"))
                idSet.add(info.getLong("id"));
        }
        if (idSet.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", idSet);
            // Reads the stored values rather than the entities, because the entities already hold
            // the edited classes.
            DynamicObjectCollection pmm_categoryunion = QueryServiceHelper.query("pmm_categoryunion", "ecclass.id,selfclass.id", qFilter.toArray());
            for (DynamicObject info : pmm_categoryunion) {
                ecIds.add(info.getLong("ecclass.id"));
                selfIds.add(info.getLong("selfclass.id"));
            }
        }
    }

    //执行操作事务后事件
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Order matters here: doUnionBySelfClass deletes and adds union records first, and
        // updateClassBlank then queries the union table, so only classes with no remaining record
        // lose their text.
        doUnionBySelfClass(e);

        //更新电商分类、商品分类中的特有字段状态
        updateClassMapping(e);
        updateClassBlank(e);
    }

    /**
     * Only rows with a non-empty mulecclass list take part, and each class in that list is mapped
     * to the row's goods class; when two rows list the same class, the last one wins. Example: row
     * 10 links E1 to S and lists E1,E2, while a stored row 11 links E3 to S. Row 10 is kept, row
     * 11 is deleted and a new record E2 to S is added; E3 gets no new record because it is not
     * among the loaded classes.
     */
    private void doUnionBySelfClass(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> selfClassIds = new HashSet<>(16);
        Set<Long> ecClassIds = new HashSet<>(16);
        Set<Long> unionIds = new HashSet<>(16);
        //key:ec value:self
        Map<Long, Long> ec_selfClassMap = new HashMap<>(16);

        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection mulecclass = info.getDynamicObjectCollection("mulecclass");
            if (mulecclass.size() > 0) {
                selfClassIds.add(info.getLong("selfclass.id"));
                ecClassIds.add(info.getLong("ecclass.id"));
                unionIds.add(info.getLong("id"));
                for (DynamicObject row : mulecclass) {
                    DynamicObject fbasedataid = row.getDynamicObject("fbasedataid");
                    ec_selfClassMap.put(fbasedataid.getLong("id"), info.getLong("selfclass.id"));
                }
            }
        }

        //处理电商分类关联商品（聚合存储）
        if (selfClassIds.size() > 0) {
            QFilter qFilter = new QFilter("selfclass.id", "in", selfClassIds);
            DynamicObjectCollection pmmCategoryunion = QueryServiceHelper.query("pmm_categoryunion", "id,selfclass.id,ecclass.id", qFilter.toArray());

            //需删除数据 //需新增数据
            Set<Long> deleteIds = new HashSet<>(16);
            Set<Long> existEcClassIds = new HashSet<>(16);
            Map<Long, Long> ec_selfClassAddMap = new HashMap<>(16);

            for (DynamicObject row : pmmCategoryunion) {

                long ecclassId = row.getLong("ecclass.id");
                long selfclassId = row.getLong("selfclass.id");
                //如果相同，不需处理 如果不相同，需要删除，并新增
                if (null != ec_selfClassMap.get(ecclassId) && ec_selfClassMap.get(ecclassId) == selfclassId) {
                    existEcClassIds.add(ecclassId);
                } else {
                    deleteIds.add(row.getLong("id"));
                    // The value is null when the class is not in the current selection; such an
                    // entry gets no new record unless its id is among the ids loaded in
                    // doAddCategoryUnion.
                    ec_selfClassAddMap.put(ecclassId, ec_selfClassMap.get(ecclassId));
                }

                //电商标准分类在本次保存中存在多条，需要最后一次的选择数据
                if (ecClassIds.contains(ecclassId) && !unionIds.contains(row.getLong("id"))) {
                    deleteIds.add(row.getLong("id"));
                }
            }

            // Deletion happens first, and the add step then creates records only for classes that
            // were not kept.
            doDeleteCategoryUnion(deleteIds);
            doAddCategoryUnion(ec_selfClassMap, ec_selfClassAddMap, existEcClassIds);
        }
    }

    //新增电商分类聚合数据
    private void doAddCategoryUnion(Map<Long, Long> ec_selfClassMap, Map<Long, Long> ec_selfClassAddMap, Set<Long> existEcClassIds) {
        OperateOption option = OperateOption.create();
        // 严格校验
        option.setVariableValue("isStrict", String.valueOf(false));
        // 权限校验标志
        option.setVariableValue("ishasright", String.valueOf(true));

        // Each mapped class that was not kept is merged into the add map, which then holds both
        // replacements for deleted records and brand-new pairs; allClassIds collects both ends of
        // each new pair for one batch load.
        Set<Long> allClassIds = new HashSet<>(16);
        for (Map.Entry<Long, Long> entry : ec_selfClassMap.entrySet()) {
            if (!existEcClassIds.contains(entry.getKey())) {
                ec_selfClassAddMap.put(entry.getKey(), entry.getValue());
                allClassIds.add(entry.getKey());
                allClassIds.add(entry.getValue());
            }
        }

        // When every mapped class already has its record, allClassIds is empty and nothing is
        // saved, even if the add map holds entries from deleted records.
        if (ec_selfClassAddMap.size() > 0 && allClassIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", allClassIds);
            DynamicObject[] mdr_goodsclasses = BusinessDataServiceHelper.load("mdr_goodsclass", "status,enable,level,standard,number,id", qFilter.toArray());
            Map<Long, DynamicObject> goodsClassMap = new HashMap<>(16);
            Set<Long> standardIds = new HashSet<>(16);
            for (DynamicObject info : mdr_goodsclasses) {
                goodsClassMap.put(info.getLong("id"), info);
                standardIds.add(info.getLong("standard.id"));
            }

            //判断标准状态，取平台
            DynamicObjectCollection standardDyos = getStandardDyos(standardIds);
            Map<Long, String> platFormMap = new HashMap<>(16);
            // Rows come sorted by platform descending, so a standard with several admit rows keeps
            // the one put last, which has the lowest platform value; a standard with no matching
            // row gives a null platform.
            for (DynamicObject standRow : standardDyos) {
                platFormMap.put(standRow.getLong("standard.id"), standRow.getString("platform"));
            }

            List<DynamicObject> newObjects = new ArrayList<>(16);
            ORM orm = ORM.create();
            for (Map.Entry<Long, Long> entry : ec_selfClassAddMap.entrySet()) {

                DynamicObject dynamicObject = getCategoryUnion(orm);
                DynamicObject ecDyn = goodsClassMap.get(entry.getKey());
                // Pairs whose e-commerce class was not loaded are skipped; a pair whose goods
                // class is missing is still added, with an empty selfclass.
                if (null == ecDyn) {
                    continue;
                }
                long standardId = ecDyn.getLong("standard.id");
                dynamicObject.set("ecclass", goodsClassMap.get(entry.getKey()));
                dynamicObject.set("selfclass", goodsClassMap.get(entry.getValue()));
                dynamicObject.set("platform", platFormMap.get(standardId));
                dynamicObject.set("creator_id", RequestContext.get().getCurrUserId());
                newObjects.add(dynamicObject);
            }

            // Any failure throws a KDBizException with all error and validation messages, which
            // stops the remaining after-transaction steps.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_categoryunion", newObjects.toArray(new DynamicObject[0]), option);
            if (!saveResult.isSuccess()) {
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            }

        }

    }

    /**
     * Only creates an empty pmm_categoryunion object; nothing is stored until the batch save.
     */
    private DynamicObject getCategoryUnion(ORM orm) {
        return orm.newDynamicObject("pmm_categoryunion");
    }

    /**
     * Runs the delete operation on pmm_categoryunion with strict checking off; an empty set does
     * nothing, and a failed delete throws a KDBizException with the messages.
     */
    private void doDeleteCategoryUnion(Set<Long> deleteIds) {
        OperateOption option = OperateOption.create();
        // 严格校验
        option.setVariableValue("isStrict", String.valueOf(false));
        // 权限校验标志
        option.setVariableValue("ishasright", String.valueOf(true));

        if (deleteIds.size() > 0) {
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pmm_categoryunion", deleteIds.toArray(new Object[0]), option);
            if (!deleteResult.isSuccess()) {
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
            }
        }

    }


    /**
     * Selects enabled admit records with openstatus 2 in the current tenant for the given
     * standards; the caller reads the platform for each standard id.
     */
    private DynamicObjectCollection getStandardDyos(Set<Long> standardIds) {
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE).
                and(new QFilter("openstatus", "=", "2").
                        and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));

        qFilter.and(new QFilter("standard.id", "in", standardIds));

        return QueryServiceHelper.query("pmm_ecadmit", "id,number,name,platform,standard.id,standard.number,standard.name", new QFilter[]{qFilter}, "platform desc");
    }


    //不再有关联的电商分类、商品分类特有字段清空
    private void updateClassBlank(AfterOperationArgs e) {

        // Class ids linked before this save that appear in no union row now get their
        // selfclassification cleared.
        QFilter qFilter = new QFilter("ecclass.id", "in", ecIds);
        // With the or, a record counts for both sets whenever either of its ends matches; each id
        // set is later compared only with its own side.
        qFilter.or(new QFilter("selfclass.id", "in", selfIds));
        DynamicObjectCollection pmm_categoryunion = QueryServiceHelper.query("pmm_categoryunion", "ecclass.id,selfclass.id", qFilter.toArray());

        Set<Long> tarEcIds = new HashSet<>(16);
        Set<Long> tarSelfIds = new HashSet<>(16);

        for (DynamicObject info : pmm_categoryunion) {
            tarEcIds.add(info.getLong("ecclass.id"));
            tarSelfIds.add(info.getLong("selfclass.id"));
        }

        Set<Long> allUpdateClassIds = new HashSet<>(16);
        Map<Long, String> classMap = new HashMap<>(16);


        // Ids to clear are mapped to null, so updateClass blanks their selfclassification.
        Set<Long> ecDiffIdSet = getDiffIdSet(ecIds, tarEcIds);
        allUpdateClassIds.addAll(ecDiffIdSet);
        for (Long id : ecDiffIdSet) {
            classMap.put(id, null);
        }

        Set<Long> selfDiffIdSet = getDiffIdSet(selfIds, tarSelfIds);
        allUpdateClassIds.addAll(selfDiffIdSet);
        for (Long id : selfDiffIdSet) {
            classMap.put(id, null);
        }

        updateClass(allUpdateClassIds, classMap);
    }

    /**
     * Loads only id and selfclassification for the given goods classes, sets each one to its value
     * in classMap and saves them directly with SaveServiceHelper rather than through an operation;
     * an id without a map entry gets null.
     */
    private void updateClass(Set<Long> allClassIds, Map<Long, String> classMap) {
        QFilter qFilter = new QFilter("id", "in", allClassIds);
        DynamicObject[] dysArr = BusinessDataServiceHelper.load("mdr_goodsclass", "id,selfclassification", qFilter.toArray());
        for (DynamicObject dys : dysArr) {
            dys.set("selfclassification", classMap.get(dys.getLong("id")));
        }
        SaveServiceHelper.save(dysArr);
    }

    /**
     * Set difference, for example a source of {1,2,3} and a target of {2} give {1,3}.
     */
    private Set<Long> getDiffIdSet(Set<Long> sourceIds, Set<Long> targetIds) {
        Set<Long> diffIdSet = new HashSet<>(16);
        for (long classId : sourceIds) {
            if (!targetIds.contains(classId)) {
                diffIdSet.add(classId);
            }
        }
        return diffIdSet;
    }

    //更新电商分类、商品分类特有字段为已匹配
    private void updateClassMapping(AfterOperationArgs e) {
        // Each e-commerce class of the saved rows gets the linked goods class name, and each goods
        // class gets the localized matched text; if one id appears in both roles or in several
        // rows, the last put wins.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> allClassIds = new HashSet<>(16);
        Map<Long, String> classMap = new HashMap<>(16);
        String msg = ResManager.loadKDString("已对应", "PmmCategoryUnionSaveOp_0", "scm-pmm-opplugin", new Object[0]);
        for (DynamicObject info : dataEntities) {
            allClassIds.add(info.getLong("ecclass.id"));
            classMap.put(info.getLong("ecclass.id"), info.getString("selfclass.name"));
            allClassIds.add(info.getLong("selfclass.id"));
            classMap.put(info.getLong("selfclass.id"), msg);
        }

        updateClass(allClassIds, classMap);
    }

}
