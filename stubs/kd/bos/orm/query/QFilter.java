/* Stand-in of the host platform's API: one condition ("=", "in", "is not null") on a path of a record. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * True when any value the path reaches, through entries and referenced records, matches.
     * A referenced record is compared by its id, values by their string form.
     */
    public boolean test(DynamicObject record) {
        List<Object> reached = new ArrayList<>();
        reach(record, property.split("\\."), 0, reached);
        Collection<?> accepted = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        for (Object found : reached) {
            if (found == null) {
                continue;
            }
            if ("is not null".equals(cp)) {
                return true;
            }
            for (Object wanted : accepted) {
                if (wanted != null && wanted.toString().equals(found.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void reach(Object value, String[] path, int index, List<Object> reached) {
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                reach(row, path, index, reached);
            }
        } else if (index == path.length) {
            reached.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        } else if (value instanceof DynamicObject) {
            reach(((DynamicObject) value).get(path[index]), path, index + 1, reached);
        }
    }
}
