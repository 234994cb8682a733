/*
 * Small factory and lookup helpers that return typed ArrayList, List and HashMap instances without
 * repeating generic arguments.
 */
package cn.com.drabevia.asdk.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionsUtils {

    public static <T> ArrayList<T> createArrayList() {
        return new ArrayList<T>();
    }

    public static <T> ArrayList<T> createEmptyArrayList() {
        return createArrayList(0);
    }

    public static <T> ArrayList<T> createArrayList(int initialCapacity) {
        return new ArrayList<T>(initialCapacity);
    }

    /**
     * Null or empty varargs return the shared immutable empty list. Otherwise the result is a
     * fixed-size view over the array, so add or remove throws, and element writes reach the array.
     */
    public static <T> List<T> asList(T... args) {
        if (args == null || args.length == 0) {
            return Collections.<T>emptyList();
        }
        return Arrays.asList(args);
    }

    public static <K, V> HashMap<K, V> createHashMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> HashMap<K, V> createEmptyHashMap() {
        return createHashMap(0);
    }

    public static <K, V> HashMap<K, V> createHashMap(int initialCapacity) {
        return new HashMap<K, V>(initialCapacity);
    }

    /**
     * A key mapped to null is treated like an absent key and yields def. A null map throws
     * NullPointerException.
     */
    public static <T, V> V getOrDefault(Map<T, V> pros, T key, V def) {
        V val = pros.get(key);
        return val == null ? def : val;
    }
}
