package miuix.core.util;

import java.lang.reflect.Method;

/**
 * Reads system properties through the platform's hidden android.os.SystemProperties.
 */
public class SystemProperties {

    /**
     * The property's value, or def when it is unset, empty or cannot be read.
     */
    public static String get(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null || value.isEmpty() ? def : value;
        } catch (ReflectiveOperationException e) {
            return def;
        }
    }
}
