/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;
    private final OperateOption option = new OperateOption();

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
