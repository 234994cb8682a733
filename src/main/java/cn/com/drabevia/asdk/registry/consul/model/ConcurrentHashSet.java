/*
 * Keeps a set of members as the keys of a ConcurrentHashMap whose values are an unused byte, so
 * adding, removing and iterating all go straight to that map.
 */
package cn.com.drabevia.asdk.registry.consul.model;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * 并发线程安全的hashset
 * @param <T>
 */
public final class ConcurrentHashSet<T> {
    private Map<T, Byte> map;

    public ConcurrentHashSet(int initialCapacity) {
        map = new ConcurrentHashMap<>(initialCapacity);
    }

    public void add(T memeber) {
        map.put(memeber, (byte)0);
    }

    /**
     * Returns true only when the member was absent, because putIfAbsent yields null exactly then;
     * adding the same member a second time returns false.
     */
    public boolean addIfAbsent(T member) {
        return map.putIfAbsent(member, (byte)0) == null;
    }

    public void remove(T member) {
        map.remove(member);
    }

    public Iterator<T> iterator() {
        // Iterates the live key set, so members added or removed during iteration may or may not
        // be seen.
        return map.keySet().iterator();
    }
}
