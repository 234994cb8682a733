/*
 * Reports a Health value; the shared alwaysUp instance returns an up status with a fixed message
 * detail.
 */
package cn.com.drabevia.asdk.core.registry.health;

public interface HealthIndicator {

    /**
     * 默认永远不会失败
     */
    HealthIndicator alwaysUp = new HealthIndicator() {
        @Override
        public Health health() {
            return Health.up().withDetail("message", "always Up").build();
        }
    };

    Health health();
}
