/*
 * Looks up configuration values across providers kept sorted by ascending order(). Each lookup
 * asks the providers in that order and takes the first non-null value. The typed getters then
 * parse that value or fall back to the caller's default. toMap merges all providers with the same
 * precedence.
 */
package cn.com.drabevia.asdk.common.support;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class ParameterCompose {
    /**
     * Sorts ascending by order(). In the TreeSet, two providers with equal order compare as 0, so
     * adding the second one is silently ignored.
     */
    private static Comparator<IParameterProvider> comparator = new Comparator<IParameterProvider>() {
        @Override
        public int compare(IParameterProvider o1, IParameterProvider o2) {
            return o1.order() - o2.order();
        }
    };

    private static Comparator<IParameterProvider> reversComparator = new Comparator<IParameterProvider>() {
        @Override
        public int compare(IParameterProvider o1, IParameterProvider o2) {
            return o2.order() - o1.order();
        }
    };


    public void addProvider(IParameterProvider provider) {
        providers.add(provider);
    }

    public void addProviders(ParameterCompose compose) {
        // Providers whose order equals one already held here are dropped, not merged.
        providers.addAll(compose.providers);
    }

    private TreeSet<IParameterProvider> providers = new TreeSet<>(comparator);


    public byte getByte(String key, byte def) {
        String value = get(key);
        // A blank or missing value, as judged by StringUtils.hasText, gives def. Text that is not
        // a valid byte, such as "300", throws NumberFormatException.
        return StringUtils.hasText(value) ? Byte.parseByte(value) : def;
    }

    public byte getByte(AttributeKey<String> key, byte def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Byte.parseByte(value) : def;
    }

    private String get(String key) {
        return get(AttributeKey.valueOf(key));
    }


    private String get(AttributeKey<String> key) {
        // The lowest order() is asked first. A provider whose value is non-null but blank still
        // ends the search, so later providers are never consulted and the typed getters return
        // their default.
        for (IParameterProvider provider : providers) {
            Attribute<String> attribute = provider.get(key);

            if (attribute != null && attribute.get() != null) {
                return attribute.get();
            }
        }
        return null;
    }

    public short getShort(String key, short def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Short.parseShort(value) : def;
    }

    public short getShort(AttributeKey<String> key, short def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Short.parseShort(value) : def;
    }


    public int getInt(String key, int def) {
        String value = get(key);
        // Follows the same rule as getByte: "12" gives 12, "" gives def, and "1.5" throws.
        return StringUtils.hasText(value) ? Integer.parseInt(value) : def;
    }

    public int getInt(AttributeKey<String> key, int def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Integer.parseInt(value) : def;
    }

    public long getLong(String key, long def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Long.parseLong(value) : def;
    }

    public long getLong(AttributeKey<String> key, long def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Long.parseLong(value) : def;
    }


    public float getFloat(String key, float def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Float.parseFloat(value) : def;
    }

    public float getFloat(AttributeKey<String> key, float def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Float.parseFloat(value) : def;
    }


    public double getDouble(String key, double def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Double.parseDouble(value) : def;
    }

    public double getDouble(AttributeKey<String> key, double def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Double.parseDouble(value) : def;
    }


    public boolean getBoolean(String key, boolean def) {
        String value = get(key);
        // parseBoolean never throws: only "true", ignoring case, gives true, and "yes" gives
        // false.
        return StringUtils.hasText(value) ? Boolean.parseBoolean(value) : def;
    }

    public boolean getBoolean(AttributeKey<String> key, boolean def) {
        String value = get(key);
        return StringUtils.hasText(value) ? Boolean.parseBoolean(value) : def;
    }

    public String[] splitWithComma(String key, String[] def) {
        String source = get(key, null);
        // Splits on commas together with the whitespace around them: "a , b,c" gives [a, b, c].
        // However, " a,b" keeps its leading space, and "a,b," drops the trailing empty part.
        return source == null ? def : source.split("\\s*,\\s*");
    }

    public String[] splitWithComma(AttributeKey<String> key, String[] def) {
        String source = get(key, null);
        return source == null ? def : source.split("\\s*,\\s*");
    }


    public String get(String key, String def) {
        String value = get(key);
        return StringUtils.hasText(value) ? value : def;
    }

    public String get(AttributeKey<String> key, String def) {
        String value = get(key);
        return StringUtils.hasText(value) ? value : def;
    }


    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>(100);

        for (IParameterProvider provider : providers) {
            Map<String, String> pMap = provider.toMap();
            // Providers are walked in ascending order and a key is added only if it is absent, so
            // the lowest-order provider's value wins, matching get.
            pMap.entrySet()
                    .stream()
                    .filter(entry -> !map.containsKey(entry.getKey()))
                    .forEach(entry -> {
                        String s = map.put(entry.getKey(), entry.getValue());
                    });
        }
        return map;
    }

    public Map<String, String> filter(String prefix){
        Map<String, String> ret = new HashMap<>(10);

        // Each call rebuilds the whole merged map. Keys keep their prefix, and a null prefix
        // throws NullPointerException from startsWith.
        toMap().entrySet()
                .stream()
                .filter(e -> e.getKey().startsWith(prefix))
                .forEach(e -> {
                    String s = ret.put(e.getKey(), e.getValue());
                });
        return ret;
    }
}
