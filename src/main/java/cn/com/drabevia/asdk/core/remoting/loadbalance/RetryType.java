/*
 * Names the retry modes for backend calls by their configuration strings.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

/**
 * 后端服务重试机制类型
 */
public enum RetryType {
    RIBBON("ribbon"),
    NEVER("never"),
    FAILFAST("failfast");

    private String type;

    private RetryType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Exact, case-sensitive match on the string. Anything unknown, including null, returns null,
     * so callers must handle a missing mode.
     */
    public static RetryType valuesOf(String type) {
        for (RetryType balancerType : RetryType.values()) {
            if (balancerType.getType().equals(type)) {
                return balancerType;
            }
        }
        return null;
    }
}
