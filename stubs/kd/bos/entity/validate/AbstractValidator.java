// Stand-in for the host platform's kd.bos.entity.validate.AbstractValidator: checks the records of an operation;
// an error or message on a record blocks it.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final List<Object[]> errors = new ArrayList<>();

    /** Called by the host before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.errors.clear();
    }

    public abstract void validate();

    /** Fields the validator needs loaded. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        if (dataEntity != null) {
            errors.add(new Object[] {dataEntity, message});
        }
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /** The errors found, each {ExtendedDataEntity, message}. */
    public List<Object[]> getValidateErrors() {
        return errors;
    }
}
