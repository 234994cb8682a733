/*
 * Holds attributes by key in a concurrent map, making each one on the first attr call and never
 * taking it out of the map. Each value sits in an atomic reference, so reads and writes of one
 * value need no lock. The nested attribute reads its text as numbers or booleans and treats null
 * or blank as absent. toMap and fromMap convert to and from plain string maps.
 */
package cn.com.drabevia.asdk.common.support;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A map of {@link Attribute}s by {@link AttributeKey}. An attribute is made on the first
 * {@link #attr(AttributeKey)}, and from then on {@link #hasAttr(AttributeKey)} is true for its
 * key, even while its value is null.
 */
public class AttributeMap {

    /**
     * An entry stays once made; remove() on an attribute only clears its value, so hasAttr stays
     * true for that key.
     */
    private final ConcurrentHashMap<AttributeKey<?>, DefaultAttribute<?>> attributes = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Attribute<T> attr(AttributeKey<T> key) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        // computeIfAbsent makes concurrent first calls for one key share a single attribute; the
        // cast holds because the attribute was built from that same key.
        return (Attribute<T>) attributes.computeIfAbsent(key, k -> new DefaultAttribute<>((AttributeKey<T>) k));
    }

    public boolean hasAttr(AttributeKey<?> key) {
        // A null key gives false here, whereas attr throws for it.
        return key != null && attributes.containsKey(key);
    }

    /**
     * A copy of the non-null values, as text, by key name.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>(attributes.size());
        for (DefaultAttribute<?> attribute : attributes.values()) {
            Object value = attribute.get();
            // Cleared values are skipped, so a value set to "8080" and then to null leaves no
            // entry for its key.
            if (value != null) {
                map.put(attribute.key().name(), String.valueOf(value));
            }
        }
        return map;
    }

    public static AttributeMap fromMap(Map<String, String> map) {
        AttributeMap attributeMap = new AttributeMap();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Null or empty keys are skipped because AttributeKey.valueOf rejects them; a null
                // value still makes the attribute, so hasAttr is true while toMap omits the key.
                if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                    attributeMap.attr(AttributeKey.<String>valueOf(entry.getKey())).set(entry.getValue());
                }
            }
        }
        return attributeMap;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }

    private static final class DefaultAttribute<T> extends AtomicReference<T> implements Attribute<T> {

        private static final long serialVersionUID = 1L;

        private final AttributeKey<T> key;

        DefaultAttribute(AttributeKey<T> key) {
            this.key = key;
        }

        @Override
        public AttributeKey<T> key() {
            return key;
        }

        @Override
        public T setIfAbsent(T value) {
            // The compare-and-set only succeeds on null. On failure a non-null current value is
            // returned; if the value went back to null in between, the loop tries again. Null
            // means this call stored the value.
            while (!compareAndSet(null, value)) {
                T old = get();
                if (old != null) {
                    return old;
                }
            }
            return null;
        }

        @Override
        public T getAndRemove() {
            return getAndSet(null);
        }

        @Override
        public void remove() {
            set(null);
        }

        @Override
        public T getOrDefault(T dv) {
            T value = get();
            return value == null ? dv : value;
        }

        /**
         * The text of the value, or null when it is null or blank.
         */
        private String text() {
            T value = get();
            if (value == null) {
                return null;
            }
            // Trimming makes whitespace count as absent: "  " gives null, so getAsInt(5) returns 5
            // while getAsInt() throws IllegalArgumentException.
            String text = String.valueOf(value).trim();
            return text.isEmpty() ? null : text;
        }

        private String required() {
            String text = text();
            if (text == null) {
                throw new IllegalArgumentException("Attribute " + key.name() + " has no value");
            }
            return text;
        }

        @Override
        public short getAsShort() {
            return Short.parseShort(required());
        }

        @Override
        public short getAsShort(short dv) {
            // The default covers only null or blank; malformed text such as "abc" still throws
            // NumberFormatException from the parse.
            return text() == null ? dv : getAsShort();
        }

        @Override
        public int getAsInt() {
            return Integer.parseInt(required());
        }

        @Override
        public int getAsInt(int dv) {
            return text() == null ? dv : getAsInt();
        }

        @Override
        public long getAsLong() {
            return Long.parseLong(required());
        }

        @Override
        public long getAsLong(long dv) {
            return text() == null ? dv : getAsLong();
        }

        @Override
        public float getAsFloat() {
            return Float.parseFloat(required());
        }

        @Override
        public float getAsFloat(float dv) {
            return text() == null ? dv : getAsFloat();
        }

        @Override
        public double getAsDouble() {
            return Double.parseDouble(required());
        }

        @Override
        public double getAsDouble(double dv) {
            return text() == null ? dv : getAsDouble();
        }

        @Override
        public boolean getAsBoolean() {
            // Any text other than "true", ignoring case, parses to false, so "yes" gives false
            // instead of an error.
            return Boolean.parseBoolean(required());
        }

        @Override
        public boolean getAsBoolean(boolean dv) {
            return text() == null ? dv : getAsBoolean();
        }

        @Override
        public String getAsString() {
            T value = get();
            // Unlike the numeric getters this does not trim, so "  " comes back as it is and not
            // as the default.
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public String getAsString(String dv) {
            String value = getAsString();
            return value == null ? dv : value;
        }

        @Override
        public String toString() {
            return String.valueOf(get());
        }
    }
}
