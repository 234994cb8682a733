/*
 * Reads JVM system properties under the asdk. prefix, so get("timeout") reads asdk.timeout.
 */
package cn.com.drabevia.asdk.common.config;

/**
 * asdk.property
 */
public class Propertys {

    private static final String prefix = "asdk.";

    public static String get(String key) {
        return System.getProperty(prefix + key);
    }

}
