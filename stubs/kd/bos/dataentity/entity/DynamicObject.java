package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * Stand-in for the host platform's data object: one row, its values by lower-case field name.
 */
public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }
}
