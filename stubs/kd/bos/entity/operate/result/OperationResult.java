// Stand-in for the host platform's kd.bos.entity.operate.result.OperationResult: what an operation did.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Records a message, about a record (pk) or the whole operation (null). */
    public void addError(final Object pkValue, final String text) {
        errors.add(new IOperateInfo() {
            public String getMessage() {
                return text;
            }

            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String toString() {
                return text;
            }
        });
    }
}
