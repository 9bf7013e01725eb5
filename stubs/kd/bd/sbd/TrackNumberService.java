/*
 * Small working replacement of the outside TrackNumberService (app "bd", cloud "sbd"), which
 * belongs to another application. Track numbers are bd_tracknumber records in the stand-in's store.
 */
package kd.bd.sbd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class TrackNumberService {

    private static final String TRACK_NUMBER = "bd_tracknumber";

    /**
     * Answers, keyed by bill id (header track field) or entry id: a new track number for a row
     * with a material and no track number. "DELTRACKNUMBER" holds the rows whose material is gone
     * but that had a number generated; "ERROR" alone is answered for a material without an org.
     */
    public Map<String, Object> autoGenerateTrackNumber(Map<String, Object> params) {
        String trackCol = (String) params.get("tracknumberColName");
        String materialCol = (String) params.get("materialColName");
        String orgCol = (String) params.get("storageorg");
        String seqCol = (String) params.get("seqColName");
        String billNumberCol = (String) params.get("billNumber");
        // Each row is {bill, the bill or one of its entries}.
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject bill : (DynamicObject[]) params.get("bills")) {
            if (trackCol.indexOf('.') < 0) {
                rows.add(new DynamicObject[]{bill, bill});
            } else {
                for (DynamicObject entry : bill.getDynamicObjectCollection((String) params.get("entryName"))) {
                    rows.add(new DynamicObject[]{bill, entry});
                }
            }
        }
        for (DynamicObject[] row : rows) {
            if (!isEmpty(column(row, materialCol)) && isEmpty(column(row, orgCol))) {
                return Collections.singletonMap("ERROR", String.format(
                        "Bill %s, seq %s: the material is set but the org is empty.",
                        column(row, billNumberCol), column(row, seqCol)));
            }
        }
        List<DynamicObject> store = DataStore.RECORDS.computeIfAbsent(TRACK_NUMBER, k -> new ArrayList<>());
        String ruleNumber = ((DynamicObject) params.get("rule")).getString("number");
        Map<String, Object> answer = new HashMap<>();
        Set<String> deleted = new HashSet<>();
        for (DynamicObject[] row : rows) {
            String key = row[1].getPkValue().toString();
            Object material = column(row, materialCol);
            if (!isEmpty(material) && isEmpty(column(row, trackCol))) {
                DynamicObject trackNumber = new DynamicObject(null);
                trackNumber.set("id", store.stream().mapToLong(r -> r.getLong("id")).max().orElse(0) + 1);
                trackNumber.set("number", uniqueNumber(store,
                        ruleNumber + "-" + column(row, billNumberCol) + "-" + column(row, seqCol)));
                trackNumber.set("sourceid", key);
                trackNumber.set("material", material);
                trackNumber.set("org", column(row, orgCol));
                trackNumber.set("billtype", params.get("billType"));
                store.add(trackNumber);
                answer.put(key, trackNumber);
            } else if (isEmpty(material) && store.stream().anyMatch(r -> key.equals(r.getString("sourceid")))) {
                deleted.add(key);
            }
        }
        answer.put("DELTRACKNUMBER", deleted);
        return answer;
    }

    /** Removes the track numbers made for these bill or entry ids. */
    public void deleteTrackNumber(List<String> ids) {
        DataStore.RECORDS.getOrDefault(TRACK_NUMBER, new ArrayList<>()).removeIf(r -> ids.contains(r.getString("sourceid")));
    }

    /** "entry.field" is read from the entry; a plain column from the row, else from the bill. */
    private static Object column(DynamicObject[] row, String name) {
        int dot = name.indexOf('.');
        if (dot >= 0) {
            return row[1].get(name.substring(dot + 1));
        }
        Object value = row[1].get(name);
        return value != null ? value : row[0].get(name);
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private static String uniqueNumber(List<DynamicObject> store, String base) {
        String number = base;
        for (int n = 2; isTaken(store, number); n++) {
            number = base + "-" + n;
        }
        return number;
    }

    private static boolean isTaken(List<DynamicObject> store, String number) {
        return store.stream().anyMatch(r -> number.equals(r.getString("number")));
    }
}
