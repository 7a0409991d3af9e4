/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.OperateOption;

/** The base of an operation's plugin: the host hands it the operation's option and fires its events. */
public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Before the data entities are stored. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
