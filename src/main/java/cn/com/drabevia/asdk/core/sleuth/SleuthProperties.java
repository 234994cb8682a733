package cn.com.drabevia.asdk.core.sleuth;

/**
 * Tracing switches: on or off, 128-bit trace ids, and whether a server joins its caller's span
 * instead of starting a child.
 */
public class SleuthProperties {

    private boolean enabled = true;
    private boolean traceId128;
    private boolean supportsJoin = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTraceId128() {
        return traceId128;
    }

    public void setTraceId128(boolean traceId128) {
        this.traceId128 = traceId128;
    }

    public boolean isSupportsJoin() {
        return supportsJoin;
    }

    public void setSupportsJoin(boolean supportsJoin) {
        this.supportsJoin = supportsJoin;
    }
}
