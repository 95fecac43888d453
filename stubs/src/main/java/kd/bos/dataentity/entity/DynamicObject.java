/*
 * Stand-in for the platform's entity row: its fields by name, where a dotted name such as
 * "person.personindexid" reads through the nested referenced rows. A missing value reads as null,
 * 0 or false, as the getter's type asks.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

public class DynamicObject {

    private final Map<String, Object> fields;

    public DynamicObject() {
        this(new LinkedHashMap<>());
    }

    private DynamicObject(Map<String, Object> fields) {
        this.fields = fields;
    }

    /** A copy of this row's own fields; the referenced rows are shared. */
    public DynamicObject copy() {
        return new DynamicObject(new LinkedHashMap<>(fields));
    }

    @JsonValue
    public Map<String, Object> getFields() {
        return fields;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return fields.get(name);
        }
        Object ref = fields.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        fields.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(getString(name)) || "true".equals(getString(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }
}
