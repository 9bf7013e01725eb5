/*
 * Stand-in of the host platform's database: an in-memory store of the bill entities' metadata and
 * of every entity's records, filled from one JSON data file (see README.md).
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.orm.query.QFilter;

public class DataStore {

    public static final Map<String, MainEntityType> TYPES = new HashMap<>();
    public static final Map<String, List<DynamicObject>> RECORDS = new HashMap<>();

    public static void load(String file) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8),
                Feature.OrderedField);
        TYPES.clear();
        RECORDS.clear();
        JSONObject metadata = data.getJSONObject("metadata");
        for (String entity : metadata.keySet()) {
            MainEntityType type = new MainEntityType(entity);
            declare(type, type, metadata.getJSONObject(entity));
            TYPES.put(entity, type);
        }
        JSONObject records = data.getJSONObject("records");
        for (String entity : records.keySet()) {
            List<DynamicObject> list = new ArrayList<>();
            for (Object record : records.getJSONArray(entity)) {
                list.add(record((JSONObject) record, TYPES.get(entity)));
            }
            RECORDS.put(entity, list);
        }
    }

    /** The records of an entity that match every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, new ArrayList<>())) {
            boolean matches = true;
            for (QFilter filter : filters) {
                matches = matches && filter.test(record);
            }
            if (matches) {
                found.add(record);
            }
        }
        return found;
    }

    /** "" declares a plain field, an entity name a base-data field, an object an entry (sub-entry). */
    private static void declare(MainEntityType main, DynamicObjectType type, JSONObject fields) {
        for (String name : fields.keySet()) {
            Object field = fields.get(name);
            if (field instanceof JSONObject) {
                EntryType entry = new EntryType(name);
                declare(main, entry, (JSONObject) field);
                main.getAllEntities().put(name, entry);
                type.getProperties().add(type == main ? new EntryProp(name, entry) : new SubEntryProp(name, entry));
            } else if ("".equals(field)) {
                type.getProperties().add((IDataEntityProperty) () -> name);
            } else {
                type.getProperties().add(new BasedataProp(name, (String) field));
            }
        }
    }

    /** A nested object is a referenced record, a nested array an entry; whole numbers are Long. */
    private static DynamicObject record(JSONObject values, DynamicObjectType type) {
        DynamicObject record = new DynamicObject(type);
        for (String name : values.keySet()) {
            Object value = values.get(name);
            if (value instanceof JSONObject) {
                value = record((JSONObject) value, null);
            } else if (value instanceof List) {
                IDataEntityProperty entry = type == null ? null : type.getProperties().get(name);
                DynamicObjectType itemType = entry instanceof EntryProp
                        ? ((EntryProp) entry).getDynamicCollectionItemPropertyType() : null;
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object row : (List<?>) value) {
                    rows.add(record((JSONObject) row, itemType));
                }
                value = rows;
            } else if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            record.set(name, value);
        }
        return record;
    }
}
