/* Stand-in of the host platform's API: one row of a query, read by alias. */
package kd.bos.algo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject record;
    private final Map<String, String> paths;

    /** paths: alias -> path inside record. */
    public Row(DynamicObject record, Map<String, String> paths) {
        this.record = record;
        this.paths = paths;
    }

    public String getString(String alias) {
        return record.getString(paths.get(alias));
    }

    public Long getLong(String alias) {
        return record.getLong(paths.get(alias));
    }
}
