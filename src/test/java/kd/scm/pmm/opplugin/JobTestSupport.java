package kd.scm.pmm.opplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Records;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Seeds the host's store and runs operations the way the platform joins the plug-ins. */
public final class JobTestSupport {

    private JobTestSupport() {
    }

    /** Stores a row given as field, value pairs (entries as lists of maps); returns its id. */
    public static long row(String entity, Object... fieldsAndValues) {
        return Store.insert(entity, values(fieldsAndValues));
    }

    /** A record to hand to an operation: the stored one with this "id", changed, or a new one. */
    public static DynamicObject record(String entity, Object... fieldsAndValues) {
        return Records.fromScenario(entity, values(fieldsAndValues));
    }

    /**
     * Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException, and a
     * field that is not a String throws ClassCastException. Order is kept; a repeated field keeps
     * its first position with the last value.
     */
    public static Map<String, Object> values(Object... fieldsAndValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            values.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return values;
    }

    /** Runs an operation on stored ids or on records; options as name, value pairs. */
    public static OperationResult op(String operation, String entity, Object[] idsOrRecords, String... options) {
        OperateOption option = OperateOption.create();
        // Options pair up like values, so an odd number of strings throws before the operation
        // runs.
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return OperationServiceHelper.executeOperate(operation, entity, idsOrRecords, option);
    }

    public static DynamicObject find(String entity, long id) {
        return Store.find(entity, id);
    }

    /** Every message of the result, one a line. */
    public static String messages(OperationResult result) {
        // Each message ends with a newline, so a result without messages gives an empty string.
        StringBuilder text = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append(info.getMessage()).append('\n');
        }
        return text.toString();
    }
}
