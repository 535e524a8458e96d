// Stand-in for the host platform's kd.bos.entity.api.ApiResult: the outcome of a service call and its data.
package kd.bos.entity.api;

public class ApiResult {

    private final boolean success;
    private final String message;
    private final Object data;

    public ApiResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
