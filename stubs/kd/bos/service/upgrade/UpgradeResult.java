// Stand-in for the host platform's kd.bos.service.upgrade.UpgradeResult: outcome of one upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;
    /** Error level: how a failure is reported ("warning" or "error"). */
    private String el;
    private String log;
    private String errorInfo;

    public UpgradeResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
