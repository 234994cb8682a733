/*
 * Identifies a health state by its code string; the four constants are shared instances, but any
 * Status built with the same code equals them, so compare with equals rather than ==.
 */
package cn.com.drabevia.asdk.core.registry.health;

/**
 * Health state of an instance; two statuses are equal when their codes are.
 */
public final class Status {
    public static final Status UNKNOWN = new Status("UNKNOWN");
    public static final Status UP = new Status("UP");
    public static final Status DOWN = new Status("DOWN");
    public static final Status OUT_OF_SERVICE = new Status("OUT_OF_SERVICE");

    private final String code;

    public Status(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        // code must be non-null, since equals and hashCode use it directly.
        return obj instanceof Status && code.equals(((Status) obj).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
