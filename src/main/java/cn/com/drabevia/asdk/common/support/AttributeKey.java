package cn.com.drabevia.asdk.common.support;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A key of an {@link AttributeMap}. Keys are pooled by name: {@link #valueOf(String)} gives the
 * same instance for the same name, so keys may be compared with {@code ==}.
 *
 * @param <T> the type of the value the key stands for
 */
public final class AttributeKey<T> implements Constant<AttributeKey<T>> {

    private static final ConcurrentMap<String, AttributeKey<?>> POOL = new ConcurrentHashMap<>();

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id;

    private final String name;

    private AttributeKey(String name) {
        this.id = NEXT_ID.getAndIncrement();
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public static <T> AttributeKey<T> valueOf(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("AttributeKey name is empty");
        }
        return (AttributeKey<T>) POOL.computeIfAbsent(name, AttributeKey::new);
    }

    @Override
    public int id() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public int compareTo(AttributeKey<T> o) {
        return Integer.compare(id, o.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
