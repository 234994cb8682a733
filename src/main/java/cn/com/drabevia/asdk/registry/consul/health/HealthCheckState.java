/*
 * Lifecycle states as ascending ints, whose order initInternal relies on when it compares with <
 * and >.
 */
package cn.com.drabevia.asdk.registry.consul.health;

public final class HealthCheckState {
    public static final int UNINIT = 0;
    public static final int INITING = 1;
    public static final int INITED = 2;
    public static final int STARTING = 3;
    public static final int STARTED = 4;
}
