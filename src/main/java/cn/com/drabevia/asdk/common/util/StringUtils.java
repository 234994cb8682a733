package cn.com.drabevia.asdk.common.util;

import cn.com.drabevia.asdk.common.registry.Identifys;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * String helpers, and the parsers of the text forms the SDK writes: "scheme://k=v&k2=v2"
 * settings, "a#1;b#2;" extension properties, and the scenarios parameter
 * "[iface/version=m1(version:1.0.0),m2(version:2.0.0)]" (several groups may follow one another,
 * each in its own brackets).
 */
public class StringUtils {

    private static final String DEFAULT_VERSION = "1.0.0";

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean hasText(String str) {
        return !isBlank(str);
    }

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * True for blank text, and for "scheme://" with nothing after it.
     */
    public static boolean isProtocolEmpty(String str) {
        if (isBlank(str)) {
            return true;
        }
        int i = str.indexOf("://");
        return i >= 0 && isBlank(str.substring(i + 3));
    }

    /**
     * Parses "scheme://k=v&k2=v2" (the scheme is optional) into a map; never null. A value keeps
     * any further '='; a pair without '=' gets an empty value.
     */
    public static Map<String, String> tobuildStringMap(String str) {
        Map<String, String> map = new HashMap<String, String>();
        if (isBlank(str)) {
            return map;
        }
        String query = str.trim();
        int scheme = query.indexOf("://");
        int eq = query.indexOf('=');
        if (scheme >= 0 && (eq < 0 || scheme < eq)) {
            query = query.substring(scheme + 3);
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) {
                if (!pair.isEmpty()) {
                    map.put(pair, "");
                }
            } else if (i > 0) {
                map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return map;
    }

    /**
     * java.util.Properties text ("k=v" or "k:v", one a line) into a map; never null.
     */
    public static Map<String, String> parseProperties(String str) {
        Map<String, String> map = new HashMap<String, String>();
        if (isBlank(str)) {
            return map;
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(str));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }

    /**
     * "a#1;b#x;" into {a=1, b=x}; never null.
     */
    public static Map<String, String> parseExtendPrpperties(String str) {
        Map<String, String> map = new HashMap<String, String>();
        if (isBlank(str)) {
            return map;
        }
        for (String entry : str.split(";")) {
            int i = entry.indexOf('#');
            if (i > 0) {
                map.put(entry.substring(0, i).trim(), entry.substring(i + 1).trim());
            }
        }
        return map;
    }

    /**
     * Splits on commas, trimming each part; null when blank.
     */
    public static List<String> convertToList(String str) {
        if (isBlank(str)) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (String part : Arrays.asList(str.split(","))) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    public static String toBuildServiceKey(String service, String version) {
        return concat(service, "/", version);
    }

    public static String toBuildScenariosKey(String service, String version, String scenario, String scenarioVersion) {
        return Identifys.toIdentify(service, version, scenario, scenarioVersion);
    }

    public static String toBuildNote(String service, String version, String scenario, String scenarioVersion) {
        return concat("service:", service, ", version:", version, ", scenario:", scenario, ", scenarioVersion:",
                scenarioVersion);
    }

    /**
     * Group ("iface/version") to method to the text inside the method's parentheses.
     */
    public static Map<String, Map<String, String>> toBuilderScenariosCodes0(String str) {
        Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();
        if (isBlank(str)) {
            return groups;
        }
        for (String group : splitGroups(str.trim())) {
            int eq = group.indexOf('=');
            if (eq < 0) {
                continue;
            }
            Map<String, String> methods = groups.get(group.substring(0, eq).trim());
            if (methods == null) {
                methods = new LinkedHashMap<String, String>();
                groups.put(group.substring(0, eq).trim(), methods);
            }
            String list = group.substring(eq + 1);
            int depth = 0;
            int start = 0;
            for (int i = 0; i <= list.length(); i++) {
                char c = i < list.length() ? list.charAt(i) : ',';
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (c == ',' && depth <= 0) {
                    putMethod(methods, list.substring(start, i));
                    start = i + 1;
                }
            }
        }
        return groups;
    }

    /**
     * Group ("iface/version") to method to the method's version (1.0.0 when none is given).
     */
    public static Map<String, Map<String, String>> toBuilderScenariosCodes(String str) {
        Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> group : toBuilderScenariosCodes0(str).entrySet()) {
            Map<String, String> methods = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> method : group.getValue().entrySet()) {
                String version = parseProperties(method.getValue()).get("version");
                methods.put(method.getKey(), isBlank(version) ? DEFAULT_VERSION : version);
            }
            groups.put(group.getKey(), methods);
        }
        return groups;
    }

    /**
     * Every method of every group to its version.
     */
    public static Map<String, String> toBuilderScenariosCodesOnlyMethod(String str) {
        Map<String, String> methods = new LinkedHashMap<String, String>();
        for (Map<String, String> group : toBuilderScenariosCodes(str).values()) {
            methods.putAll(group);
        }
        return methods;
    }

    private static void putMethod(Map<String, String> methods, String method) {
        method = method.trim();
        if (method.isEmpty()) {
            return;
        }
        int open = method.indexOf('(');
        if (open < 0) {
            methods.put(method, "");
        } else {
            int close = method.lastIndexOf(')');
            methods.put(method.substring(0, open).trim(), method.substring(open + 1, close > open ? close : method.length()));
        }
    }

    /**
     * "[g1][g2]" or "[g1]" or "g1" into the groups.
     */
    private static List<String> splitGroups(String str) {
        List<String> groups = new ArrayList<String>();
        if (str.charAt(0) != '[') {
            groups.add(str);
            return groups;
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '[') {
                if (depth++ == 0) {
                    start = i + 1;
                }
            } else if (c == ']' && --depth == 0) {
                groups.add(str.substring(start, i));
            }
        }
        return groups;
    }
}
