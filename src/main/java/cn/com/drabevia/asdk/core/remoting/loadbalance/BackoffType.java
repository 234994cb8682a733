/*
 * Names each backoff mode by its lowercase configuration string, so configured text can select a
 * mode.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

public enum BackoffType {
    FIXED("fixed"),
    RANDOM("random"),
    NONE("none");

    private String type;

    private BackoffType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matching is exact and case-sensitive, so "Fixed" or null finds nothing and returns null
     * instead of throwing.
     */
    public static BackoffType valuesOf(String type) {
        for (BackoffType balancerType : BackoffType.values()) {
            if (balancerType.getType().equals(type)) {
                return balancerType;
            }
        }
        return null;
    }
}
