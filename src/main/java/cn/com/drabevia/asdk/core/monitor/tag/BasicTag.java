/*
 * Holds an immutable key and value pair whose text form, equality and hash all come from both
 * fields together.
 */
package cn.com.drabevia.asdk.core.monitor.tag;

/**
 * A key and value pair; two tags are equal when both are.
 */
public class BasicTag implements Tag {
    private final String key;
    private final String value;

    public BasicTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * The form "key=value".
     */
    @Override
    public String tagString() {
        return key + "=" + value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BasicTag)) {
            return false;
        }
        BasicTag other = (BasicTag) o;
        // Objects.equals lets a null key or value equal another null, so tags with null fields
        // still compare and hash consistently with hashCode below.
        return java.util.Objects.equals(key, other.key) && java.util.Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return tagString();
    }
}
