/*
 * This saves unit mapping rows and keeps platform goods in step with them. Before the transaction,
 * each row's mappingresult is set from whether it has both an ec unit and a system unit. After the
 * transaction, the rows with a unit are published as a save event ("type" "1") on
 * pmm_unitmapping.updateecgoods, so goods can take the mapped unit. onPreparePropertys loads the
 * fields that both steps read, and PmmUnitMappingSaveValidator is registered as the operation's
 * validator.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.pmm.opplugin.validator.PmmUnitMappingSaveValidator;

public final class PmmUnitMappingSaveOp extends AbstractOperationServicePlugIn {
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
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PmmUnitMappingSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject row : dataEntities) {
            //a row with an ec unit and a system unit is marked as mapped ("1"), otherwise unmapped ("2")
            if ((StringUtils.isEmpty(row.getString("ecunit"))) || (0 == row.getLong("unit.id") && 0 == row.getLong("unit_id"))) {
                row.set("mappingresult", "2");
            } else {
                row.set("mappingresult", "1");
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Keys are built the same way as in the delete plugin, for example "jd_box". Rows that
        // share a key keep the last unit id read.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, Long> unitMappingParamMap = new HashMap<>(16);
        for (DynamicObject row : dataEntities) {
            //rows without a mapped unit are skipped
            if (0 != row.getLong("unit.id")) {
                unitMappingParamMap.put(row.getString("platform") + "_" + row.getString("ecunit"), row.getLong("unit.id"));
            }
            // When both ids are non-zero, unit_id overrides unit.id under the same key.
            if (0 != row.getLong("unit_id")) {
                unitMappingParamMap.put(row.getString("platform") + "_" + row.getString("ecunit"), row.getLong("unit_id"));
            }
        }
        // The event is only sent when at least one saved row has a unit.
        if (unitMappingParamMap.size() > 0) {
            doTriggerEventSubscribe(unitMappingParamMap);
        }
    }

    private void doTriggerEventSubscribe(Map<String, Long> unitMappingParamMap) {
        // The inner map travels as a JSON string within the JSON payload. "type" is the string
        // "1", which the event service compares with "1" and "2".
        Map<String, Object> dataMap = new HashMap<String, Object>(16);
        //mapping of "platform_ecunit" to system unit id
        dataMap.put("unitmapping", SerializationUtils.toJsonString(unitMappingParamMap));
        //1 = save, 2 = delete
        dataMap.put("type", "1");
        EventServiceHelper.triggerEventSubscribe("pmm_unitmapping" + ".updateecgoods", SerializationUtils.toJsonString(dataMap));
    }
}
