/*
 * This handles the unit-mapping event. handleEvent parses the JSON payload and collects the
 * platforms named in its "platform_ecunit" keys. It looks up each platform's default unit from
 * admissions, then passes both maps and the type to doUpdateEcGoodsUnit. That method queries
 * pbd_mallgoods ids for each mapping in batches and calls updateEcGoodsUnit, which sets the new
 * unit and saves the goods through the save operation. Type "1" moves matching goods onto the
 * mapped unit; type "2" moves goods still on a deleted mapping's unit to the platform default.
 * Each return gives back the event id, including for ignored payloads.
 */
package kd.scm.pmm.opplugin.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * PmmUnitMappUpdateEcgoodsEventService<br>
 * Updates the unit of platform goods after unit mappings are saved or deleted.
 */
public class PmmUnitMappUpdateEcgoodsEventService implements IEventServicePlugin {
    private static Log log = LogFactory.getLog(PmmUnitMappUpdateEcgoodsEventService.class);

    public Object handleEvent(KDBizEvent evt) {
        JsonEvent jsonEvent = null;
        if (evt instanceof JsonEvent) {
            jsonEvent = (JsonEvent) evt;
        }
        // An event that is not a JsonEvent leaves jsonEvent null; it is logged and returned
        // without any work.
        if (jsonEvent == null) {
            log.info("PmmUnitMappUpdateEcgoodsEventService: evt == null");
            return evt.getEventId();
        }
        String dataSource = evt.getSource();
        // The source is read as a JSON array. Only its first element is used, as a map holding
        // "unitmapping" and "type".
        List<Object> params = (List<Object>) SerializationUtils.fromJsonString(dataSource, List.class);
        if (params.size() == 0) {
            return evt.getEventId();
        }
        Map<String, Object> dataMap = (Map<String, Object>) params.get(0);
        if (null == dataMap.get("unitmapping")) {
            return evt.getEventId();
        }
        if (null == dataMap.get("type")) {
            return evt.getEventId();
        }
        // "unitmapping" is itself a JSON string, so it is parsed a second time into the
        // key-to-unit map.
        Map<String, Object> unitMappMap = (Map<String, Object>)
                SerializationUtils.fromJsonString(String.valueOf(dataMap.get("unitmapping")), Map.class);
        Object type = dataMap.get("type");
        Set<String> platForms = new HashSet<>(16);
        for (Map.Entry<String, Object> entry : unitMappMap.entrySet()) {
            String key = entry.getKey();
            // Keys that do not split into exactly two parts are skipped. "jd_box" gives platform
            // "jd", while "jd_" gives one part and "a_b_c" gives three.
            String[] keys = key.split("_");
            if (keys.length != 2) {
                continue;
            }
            platForms.add(keys[0]);
        }
        // Without a well-formed key, no default units are queried and no goods are touched.
        if (platForms.size() > 0) {
            Map<String, Long> defaultUnitMap = getEcDefaultUnitMap(platForms);
            doUpdateEcGoodsUnit(unitMappMap, defaultUnitMap, type);
        }
        return evt.getEventId();
    }

    private void doUpdateEcGoodsUnit(Map<String, Object> unitMappMap, Map<String, Long> defaultUnitMap, Object type) {
        for (Map.Entry<String, Object> entry : unitMappMap.entrySet()) {
            String[] keys = entry.getKey().split("_");
            if (keys.length != 2) {
                continue;
            }
            String platform = keys[0];
            String ecunit = keys[1];
            long unitId = 0;
            // Numbers parsed from JSON may come back as a type other than Long, so such values are
            // converted through their string form.
            if (entry.getValue() instanceof Long) {
                unitId = (Long) entry.getValue();
            } else {
                unitId = Long.parseLong(String.valueOf(entry.getValue()));
            }
            //on delete, a mapping to the platform default unit, or of a platform without one, changes nothing
            if (("2").equals(type) && (null == defaultUnitMap.get(platform) || unitId == defaultUnitMap.get(platform))) {
                continue;
            }
            // For a save, the filter picks goods of this platform and ec unit whose unit differs
            // from the mapped one. For a delete, it picks goods still on the deleted mapping's
            // unit.
            QFilter goodsFilter = new QFilter("ecunit", "=", ecunit);
            goodsFilter.and(new QFilter("source", "=", platform));
            if (("1").equals(type)) {
                goodsFilter.and(new QFilter("unitid", "!=", unitId));
            } else {
                goodsFilter.and(new QFilter("unitid", "=", unitId));
            }
            //load matching goods in batches until none are left to update
            int count = 1;
            // Each saved goods row stops matching the filter; the loop ends when a pass saves none,
            // so goods whose save fails are not re-queried forever. Each pass re-queries up to 10000 ids.
            while (count != 0) {
                List<Long> pkList = new ArrayList<>(16);
                // try-with-resources closes the DataSet once the ids have been copied into pkList.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("doUpdateEcGoodsUnit", "pbd_mallgoods", "id",
                        goodsFilter.toArray(), null, 10000)) {
                    dataSet.forEach(row -> pkList.add(row.getLong("id")));
                }
                if (0 == pkList.size()) {
                    count = 0;
                    continue;
                }
                count = updateEcGoodsUnit(pkList, unitMappMap, defaultUnitMap, type);
            }
        }
    }

    /**
     * This loads the batch with unitid, source and ecunit, decides each goods' new unit, and saves
     * only the changed goods. It returns the number of saved ids, which the caller uses as its
     * loop condition; it returns 0 when nothing changed.
     */
    private int updateEcGoodsUnit(List<Long> subIdList, Map<String, Object> unitMappMap, Map<String, Long> defaultUnitMap, Object type) {
        QFilter qFilter = new QFilter("id", "in", subIdList);
        DynamicObject[] pbd_mallgoods = BusinessDataServiceHelper.load("pbd_mallgoods",
                "unitid,source,ecunit", qFilter.toArray());
        List<DynamicObject> needUpdateGoods = new ArrayList<>(16);
        for (DynamicObject goods : pbd_mallgoods) {
            String source = goods.getString("source");
            String ecunit = goods.getString("ecunit");
            String key = source + "_" + ecunit;
            // unitid is a reference, so its id is read through "unitid.id" for the comparisons
            // below.
            long unitId = goods.getLong("unitid.id");
            if (("1").equals(type)) {
                //goods with a mapping get the mapped unit
                long unitMapId = 0;
                if (unitMappMap.get(key) instanceof Long) {
                    unitMapId = (Long) unitMappMap.get(key);
                } else {
                    unitMapId = Long.parseLong(String.valueOf(unitMappMap.get(key)));
                }
                if (null != unitMappMap.get(key)) {
                    // Goods already on the mapped unit are left out of the save list.
                    if (unitId != unitMapId) {
                        goods.set("unitid", unitMapId);
                        needUpdateGoods.add(goods);
                    }
                } else {
                    if (unitId != defaultUnitMap.get(key)) {
                        goods.set("unitid", defaultUnitMap.get(key));
                        needUpdateGoods.add(goods);
                    }
                }
            } else {
                //goods of a deleted mapping fall back to the platform default unit
                if (null != unitMappMap.get(key)) {
                    goods.set("unitid", defaultUnitMap.get(source));
                    needUpdateGoods.add(goods);
                }
            }
        }
        if (needUpdateGoods.size() > 0) {
            // These variables are passed to the pbd_mallgoods save, with "unitmappingdelete" set
            // to true for both event types.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("unitmappingdelete", String.valueOf(true));
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pbd_mallgoods",
                    needUpdateGoods.toArray(new DynamicObject[0]), option);
            // A failed save is only logged and is not rethrown; the number of goods saved is returned.
            if (!saveResult.isSuccess()) {
                log.error("@@@pbd_mallgoodssave_error=" + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            }
            // The count of saved ids is what ends the caller's loop when it reaches 0.
            return saveResult.getSuccessPkIds().size();
        }
        return 0;
    }

    /**
     * Each platform is mapped to its mesureunits id; if several admissions match one platform, the
     * last row read wins. Platforms with no match stay absent, which a delete event treats as
     * nothing to change.
     */
    private Map<String, Long> getEcDefaultUnitMap(Set<String> platForms) {
        Map<String, Long> defaultUnitMap = new HashMap<>(16);
        //enabled and opened platform admissions of the current tenant
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        qFilter.and(new QFilter("openstatus", "=", "2"));
        qFilter.and(new QFilter("platform", "in", platForms));
        qFilter.and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId()));
        DynamicObjectCollection pmm_ecadmit = QueryServiceHelper.query("pmm_ecadmit", "mesureunits,platform", qFilter.toArray());
        for (DynamicObject row : pmm_ecadmit) {
            defaultUnitMap.put(row.getString("platform"), row.getLong("mesureunits"));
        }
        return defaultUnitMap;
    }
}
