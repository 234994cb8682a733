/*
 * Builds immutable health results: up() or down() starts a Builder with a fixed Status, withDetail
 * and withException add entries in insertion order, and build() snapshots those entries into a
 * Health. The builder stays usable after build, and each Health keeps its own copy.
 */
package cn.com.drabevia.asdk.core.registry.health;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Result of a health check: a status with details, built through {@link Builder}.
 */
public final class Health {
    private final Status status;
    private final Map<String, Object> details;

    private Health(Builder builder) {
        this.status = builder.status;
        // Copying before wrapping means later withDetail calls on the same builder do not change
        // an already built Health; LinkedHashMap keeps the order in which details were added.
        this.details = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(builder.details));
    }

    public Status getStatus() {
        return status;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public static Builder up() {
        return new Builder(Status.UP);
    }

    public static Builder down() {
        return new Builder(Status.DOWN);
    }

    /**
     * DOWN, with the exception as the "error" detail.
     */
    public static Builder down(Throwable ex) {
        return down().withException(ex);
    }

    @Override
    public String toString() {
        return status + " " + details;
    }

    public static class Builder {
        private final Status status;
        private final Map<String, Object> details = new LinkedHashMap<String, Object>();

        private Builder(Status status) {
            this.status = status;
        }

        public Builder withDetail(String key, Object value) {
            // A repeated key replaces the earlier value but keeps its first position in the order.
            details.put(key, value);
            return this;
        }

        /**
         * Adds the "error" detail as "class name: message".
         */
        public Builder withException(Throwable ex) {
            // ex must be non-null; an exception without a message gives "ClassName: null".
            return withDetail("error", ex.getClass().getName() + ": " + ex.getMessage());
        }

        public Health build() {
            return new Health(this);
        }
    }
}
