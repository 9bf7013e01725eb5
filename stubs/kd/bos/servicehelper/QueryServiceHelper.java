/* Stand-in of the host platform's API: queries over the in-memory store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** selectFields: "path alias, path alias"; one row per innermost entry the paths reach. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        // This stub ignores algoKey and orderBy, so rows come out in store order, unlike the
        // platform's query, which sorts them by orderBy.
        Map<String, String> paths = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+");
            paths.put(pathAndAlias[pathAndAlias.length - 1], pathAndAlias[0]);
        }
        DataSet rows = new DataSet();
        for (DynamicObject record : DataStore.find(entity, filters)) {
            addRows(rows, record, paths);
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }

    private static void addRows(DataSet rows, DynamicObject record, Map<String, String> paths) {
        String first = paths.values().iterator().next();
        int dot = first.indexOf('.');
        Object entries = dot < 0 ? null : record.get(first.substring(0, dot));
        if (!(entries instanceof DynamicObjectCollection)) {
            rows.add(new Row(record, paths));
            return;
        }
        Map<String, String> inner = new LinkedHashMap<>();
        paths.forEach((alias, path) -> inner.put(alias, path.substring(path.indexOf('.') + 1)));
        for (DynamicObject entry : (DynamicObjectCollection) entries) {
            addRows(rows, entry, inner);
        }
    }
}
