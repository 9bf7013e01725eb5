/* Stand-in of the host platform's API: loads whole records from the in-memory store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject record : DataStore.find(entity, filters)) {
            found.put(record.getPkValue(), record);
        }
        return found;
    }

    /**
     * Ignores fields and returns whole records, unlike the platform, which loads only the listed
     * fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
