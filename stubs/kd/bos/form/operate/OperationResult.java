/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.operate;

public class OperationResult {
    private boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
