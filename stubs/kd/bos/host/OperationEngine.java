// Host stand-in: runs an operation the way the platform does. For each plug-in registered on entity.operation, in order:
// onPreparePropertys, onAddValidators; then the registered and added validators (an error blocks its record: with
// isStrict "false" the valid records go on, otherwise one error fails all); beforeExecuteOperationTransaction (a cancel stops
// the operation with its message); then, as one transaction that is undone if anything in it throws:
// beginOperationTransaction, the operation's own effect, endOperationTransaction; last afterExecuteOperationTransaction.
// New records of a save get their ids before beginOperationTransaction; a status change is set on the records before it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OperationEngine {

    private static final Logger LOG = Logger.getLogger(OperationEngine.class.getName());

    private OperationEngine() {
    }

    public static OperationResult execute(String operationKey, String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        Map<String, Object> registration = Metadata.operation(entity, operationKey);
        if (registration == null) {
            registration = Collections.emptyMap();
        }
        if (records.length == 0) {
            return result;
        }
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String name : names(registration.get("plugins"))) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(name);
                plugin.setOption(operateOption);
                plugins.add(plugin);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(new PreparePropertysEventArgs());
            }
            List<AbstractValidator> validators = new ArrayList<>();
            for (String name : names(registration.get("validators"))) {
                validators.add((AbstractValidator) newInstance(name));
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                AddValidatorsEventArgs args = new AddValidatorsEventArgs(records);
                plugin.onAddValidators(args);
                validators.addAll(args.getValidators());
            }
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (int i = 0; i < records.length; i++) {
                if (records[i] != null) {
                    valid.add(new ExtendedDataEntity(records[i], i));
                }
            }
            boolean failed = false;
            for (AbstractValidator validator : validators) {
                if (valid.isEmpty()) {
                    break;
                }
                validator.initialize(entity, operationKey, operateOption, valid.toArray(new ExtendedDataEntity[0]));
                validator.validate();
                for (Object[] error : validator.getValidateErrors()) {
                    ExtendedDataEntity data = (ExtendedDataEntity) error[0];
                    result.addError(data.getDataEntity().getPkValue(), (String) error[1]);
                    valid.remove(data);
                    failed = true;
                }
            }
            if (failed && (valid.isEmpty() || !"false".equals(operateOption.getVariableValue("isStrict")))) {
                return fail(result, null);
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.addError(null, before.getCancelMessage());
                    return fail(result, before.getCancelMessage());
                }
            }
            DynamicObject[] dataEntities = before.getDataEntities();
            Object effect = registration.containsKey("effect") ? registration.get("effect") : operationKey;
            Object snapshot = Store.snapshot();
            try {
                if ("save".equals(effect)) {
                    for (DynamicObject record : dataEntities) {
                        if ((Long) record.getPkValue() == 0L) {
                            record.getValues().put("id", Store.nextId());
                        }
                    }
                } else if (effect instanceof Map) {
                    for (DynamicObject record : dataEntities) {
                        for (Map.Entry<?, ?> change : ((Map<?, ?>) effect).entrySet()) {
                            record.set(String.valueOf(change.getKey()), change.getValue());
                        }
                    }
                }
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
                }
                for (DynamicObject record : dataEntities) {
                    if ("delete".equals(effect)) {
                        Store.delete(entity, record.getPkValue());
                    } else if ("save".equals(effect) || effect instanceof Map) {
                        Store.save(record);
                    }
                }
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(dataEntities));
                }
            } catch (RuntimeException e) {
                Store.restore(snapshot);
                throw e;
            }
            for (DynamicObject record : dataEntities) {
                result.getSuccessPkIds().add(record.getPkValue());
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
            }
            return result;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, entity + "." + operationKey + " failed", e);
            result.getSuccessPkIds().clear();
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            result.addError(null, message);
            return fail(result, message);
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message != null ? message : result.getAllErrorOrValidateInfo().isEmpty()
                ? null : result.getAllErrorOrValidateInfo().get(0).getMessage());
        return result;
    }

    /** The records with these ids, loaded from the store (unknown ids are left out). */
    public static DynamicObject[] load(String entity, Object[] ids) {
        return BusinessDataServiceHelper.loadFromCache(ids, entity).values().toArray(new DynamicObject[0]);
    }

    private static List<String> names(Object value) {
        List<String> names = new ArrayList<>();
        if (value instanceof List) {
            for (Object name : (List<?>) value) {
                names.add(String.valueOf(name));
            }
        }
        return names;
    }

    /** A new instance of a registered class. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
