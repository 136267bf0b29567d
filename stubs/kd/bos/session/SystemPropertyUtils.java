package kd.bos.session;

/**
 * Stand-in for the host platform's settings: reads system properties.
 */
public class SystemPropertyUtils {

    public static Boolean getBoolean(String tenantId, String key, Boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value);
    }
}
