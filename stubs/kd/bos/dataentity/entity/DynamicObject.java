/* Stand-in of the host platform's API: one record's named values, read by dotted paths. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends LinkedHashMap<String, Object> {

    private final DynamicObjectType type;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** "billentity.number" goes through the referenced record "billentity". */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return super.get(path);
        }
        Object ref = super.get(path.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(path.substring(dot + 1)) : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    /** The value as a Long; a referenced record gives its id. */
    public Long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    public void set(String name, Object value) {
        put(name, value);
    }

    public Object getPkValue() {
        return super.get("id");
    }
}
