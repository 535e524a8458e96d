/*
 * After unit mapping rows are deleted, this gathers each row's platform, ec unit and system unit
 * id. It publishes them as a delete event ("type" "2") on pmm_unitmapping.updateecgoods, in the
 * payload shape that the goods-update event service reads.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public final class PmmUnitMappingDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("ecunit");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("mappingresult");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, Long> unitMappingParamMap = new HashMap<>(16);
        for (DynamicObject row : dataEntities) {
            //rows without a mapped unit are skipped
            if (0 != row.getLong("unit.id")) {
                unitMappingParamMap.put(row.getString("platform") + "_" + row.getString("ecunit"), row.getLong("unit.id"));
            }
            // When both unit.id and unit_id are non-zero, the unit_id value replaces the earlier
            // one under the same key.
            if (0 != row.getLong("unit_id")) {
                unitMappingParamMap.put(row.getString("platform") + "_" + row.getString("ecunit"), row.getLong("unit_id"));
            }
        }
        // No event is sent when no deleted row had a unit.
        if (unitMappingParamMap.size() > 0) {
            doTriggerEventSubscribe(unitMappingParamMap);
        }
    }

    private void doTriggerEventSubscribe(Map<String, Long> unitMappingParamMap) {
        // The key map is serialized to JSON and stored as a string inside the outer JSON payload,
        // so the consumer has to parse it twice.
        Map<String, Object> dataMap = new HashMap<String, Object>(16);
        //mapping of "platform_ecunit" to system unit id
        dataMap.put("unitmapping", SerializationUtils.toJsonString(unitMappingParamMap));
        //1 = save, 2 = delete
        dataMap.put("type", "2");
        EventServiceHelper.triggerEventSubscribe("pmm_unitmapping" + ".updateecgoods", SerializationUtils.toJsonString(dataMap));
    }
}
