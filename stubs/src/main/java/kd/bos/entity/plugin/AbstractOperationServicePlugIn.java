// Stand-in of the platform type kd.bos.entity.plugin.AbstractOperationServicePlugIn, written from this module's calls.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** Server side of an operation, listed per operation key under "opplugins" of the entity's metadata. */
public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** After the checks, before the data that passed them is written. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
