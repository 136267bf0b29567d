package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host platform's query filter: a property compared by "=" or "in".
 */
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
     * The SQL condition; its values are added to params.
     */
    public String toSql(List<Object> params) {
        if ("in".equalsIgnoreCase(cp)) {
            Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value;
            params.addAll(Arrays.asList(values));
            return property + " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")";
        }
        if (!"=".equals(cp)) {
            throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
        params.add(value);
        return property + " = ?";
    }
}
