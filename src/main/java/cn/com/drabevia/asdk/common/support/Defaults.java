/*
 * Loads defaults.properties from the classpath once, at class initialization, into a string map.
 * It then serves single lookups, a read-only view, and prefix-filtered copies of that map.
 */
package cn.com.drabevia.asdk.common.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 系统默认值，从classpath加载<code>defaults.properties</code>
 *
 */
public class Defaults {

    private static final String ENV_DEFAULTS = "defaults.properties";

    private static final Map<String, String> DEFAULTS;

    static {
        Map<String, String> params = new HashMap<>();
        // This is null when the resource is absent; DEFAULTS then stays empty and every get
        // returns null.
        InputStream stream = Defaults.class.getClassLoader().getResourceAsStream(ENV_DEFAULTS);

        if (stream != null) {
            Properties properties = new Properties();
            try {
                try {
                    // If the charset name is rejected, the UnsupportedEncodingException is an
                    // IOException, so the catch below reloads from the raw stream, which
                    // Properties reads as ISO-8859-1.
                    properties.load(new InputStreamReader(stream, "utf8"));
                } catch (IOException e) {
                    properties.load(stream);
                } finally {
                    // This runs after the fallback load, so the stream is still open while the
                    // fallback uses it.
                    stream.close();
                }
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    params.put(entry.getKey().toString(), entry.getValue().toString());
                }
            } catch (Exception e) {
                // A load failure is only printed, and class initialization still completes with an
                // empty map.
                e.printStackTrace();
            }
        }
        DEFAULTS = params;
    }

    public static String get(String key) {
        return DEFAULTS.get(key);
    }

    public static Map<String, String> map() {
        // The view tracks DEFAULTS but rejects writes.
        return Collections.unmodifiableMap(DEFAULTS);
    }

    /**
     * 返回<code>$prefix</code>前缀的默认参数，如果<code>includePrefix</code>则结果包含<code>$prefix</code>前缀
     *
     * @param params        所有配置参数
     * @param prefix        过滤前缀
     * @param includePrefix 是否在结果<code>key</code>中包含前缀
     */
    public static void appendDefault(Map<String, String> params, String prefix, boolean includePrefix) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, String> entry : DEFAULTS.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A null prefix copies every entry.
            if (prefix != null && !key.startsWith(prefix)) {
                continue;
            }
            if (!includePrefix && prefix != null) {
                // For example, key "health.enabled" with prefix "health." becomes "enabled". Keys
                // already in params are overwritten.
                key = key.substring(prefix.length());
            }
            params.put(key, value);
        }
    }

}
