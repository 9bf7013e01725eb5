/* Stand-in of the host platform's API: a field that references a record of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {

    private final String name;
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
