/*
 * Maps the configuration string for a balancer kind to its constant; one constant is declared.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

public enum BalancerType {
    RIBBON("ribbon");

    private String type;

    private BalancerType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Exact, case-sensitive lookup; any other string, including null, yields null.
     */
    public static BalancerType valuesOf(String type) {
        for (BalancerType balancerType : BalancerType.values()) {
            if (balancerType.getType().equals(type)) {
                return balancerType;
            }
        }
        return null;
    }
}
