/*
 * Static helpers for wildcard checks on service identifiers and for reading settings from JVM
 * system properties, with the property keys as constants.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.util.StringUtils;

public class Environments {
    public static final String KEY_MASK = "asdk.mask";
    public static final String KEY_LOCALFIRST = "asdk.abus.local";
    public static final String KEY_HTTP_SESSION = "asdk.http.session.disable";
    public static final String GENERIC_MASK = "*";
    public static final String KEY_TRACE_HOLD = "asdk.trace.hold";

    /**
     * Null also counts as the wildcard, so both check overloads return true only when every
     * argument is non-null and not exactly "*".
     */
    public static boolean isGenericMask(String key) {
        return key == null || GENERIC_MASK.equals(key);
    }

    public static boolean check(String service, String version, String scenariosCode, String scenariosVersion) {
        return !isGenericMask(service) && !isGenericMask(version) && !isGenericMask(scenariosCode) && !isGenericMask(scenariosVersion);
    }

    public static boolean check(String service, String version) {
        return !isGenericMask(service) && !isGenericMask(version);
    }

    /**
     * Returns false if any element is blank; with no arguments it returns true.
     */
    public static boolean isValid(String... elements) {
        for (String e : elements) {
            if (StringUtils.isBlank(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects a key that contains '*' anywhere, whereas isGenericMask matches only the whole
     * string "*"; a null key throws NullPointerException.
     */
    public static boolean checkKey(String key) {
        for (char c : key.toCharArray()) {
            if (c == '*') return false;
        }
        return true;
    }

    public static String getEnv(String key, String def) {
        String val = getEnv(key);
        if (val == null) {
            return def;
        }
        return val;
    }

    /**
     * A missing property gives def; any present value other than "true" in any case parses as
     * false.
     */
    public static boolean getEnv(String key, boolean def) {
        String val = getEnv(key);
        if (val == null) {
            return def;
        }
        return Boolean.parseBoolean(val);
    }

    /**
     * Reads JVM system properties, not process environment variables.
     */
    private static String getEnv(String key) {
        return System.getProperty(key);
    }
}
