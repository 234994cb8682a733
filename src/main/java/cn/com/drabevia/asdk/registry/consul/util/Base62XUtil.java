/*
 * Wraps Base62x encoding and decoding for single strings and for whole maps. getEncodedKeyMap and
 * getDecodedKeyMap each build a new HashMap in which every key is converted and every value is
 * carried over unchanged, leaving the input map untouched.
 */
package cn.com.drabevia.asdk.registry.consul.util;

import cn.com.drabevia.asdk.registry.consul.Base62x;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Base62XUtil {

    /**
     * 将map所有key进行Base62x编码
     */
    public static Map<String, String> getEncodedKeyMap(Map<String, String> map) {
        int size = map.size();
        // Sizes the map to hold every entry under HashMap's default 0.75 load factor. For 6
        // entries, ceil(6 / 0.75) = 8, and that 8 is passed to BinaryUtil.getClosestUpPow2, whose
        // result becomes the initial capacity.
        int initialCap = BinaryUtil.getClosestUpPow2((int) Math.ceil(size / 0.75));

        Map<String, String> encodedMap = new HashMap<>(initialCap);

        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();

            String key = next.getKey();
            key = Base62x.encode(key);

            // If two source keys encode to the same string, the entry met later in iteration
            // overwrites the earlier value.
            encodedMap.put(key, next.getValue());
        }

        return encodedMap;
    }

    /**
     * 将map所有key进行Base62x解码
     */
    public static Map<String, String> getDecodedKeyMap(Map<String, String> map) {
        int size = map.size();
        // Uses the same sizing as the encoding method, for example 3 entries give ceil(3 / 0.75) =
        // 4 before getClosestUpPow2.
        int initialCap = BinaryUtil.getClosestUpPow2((int)Math.ceil(size / 0.75));

        Map<String, String> decodedMap = new HashMap<>(initialCap);

        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();

            String key = next.getKey();
            key = Base62x.decode(key);

            // Keys that decode to the same string collapse into one entry, and the one met last in
            // iteration wins.
            decodedMap.put(key, next.getValue());
        }

        return decodedMap;
    }

    public static String encode(String s) {
        return Base62x.encode(s);
    }

    public static String decode(String es) {
        return Base62x.decode(es);
    }
}
