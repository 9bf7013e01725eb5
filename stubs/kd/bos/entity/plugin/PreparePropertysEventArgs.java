/* Stand-in of the host platform's API: the field keys the operation loads its bills with. */
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
