/* Stand-in of the host platform's API: the bills of the operation. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs {

    private final DynamicObject[] dataEntities;

    public RollbackOperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntities;
    }
}
