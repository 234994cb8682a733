/*
 * Translates the SDK's own health report into a Eureka instance status. On each call, getStatus
 * pulls a fresh Health from the held supplier and maps its Status onto the matching
 * InstanceStatus.
 */
package cn.com.drabevia.asdk.registry.eureka_g;

import cn.com.drabevia.asdk.core.registry.health.Health;
import cn.com.drabevia.asdk.core.registry.health.Status;

import com.netflix.appinfo.HealthCheckHandler;
import com.netflix.appinfo.InstanceInfo.InstanceStatus;

import java.util.function.Supplier;

public class DefaultHealthCheckHandler implements HealthCheckHandler {
    private final Supplier<Health> discovery;

    public DefaultHealthCheckHandler(ESBEurekaDiscovery discovery) {
        this(discovery::instanceHealth);
    }

    /** The eureka registry's handler reads its own discovery's health through this. */
    protected DefaultHealthCheckHandler(Supplier<Health> instanceHealth) {
        this.discovery = instanceHealth;
    }

    @Override
    public InstanceStatus getStatus(InstanceStatus currentStatus) {
        Health health = discovery.get();
        // A null health keeps whatever status Eureka already holds, so a supplier with nothing to
        // report changes nothing.
        if (health == null) {
            return currentStatus;
        }
        Status status = health.getStatus();
        if (status.equals(Status.UP)) {
            return InstanceStatus.UP;
        } else if (status.equals(Status.OUT_OF_SERVICE)) {
            return InstanceStatus.OUT_OF_SERVICE;
        } else if (status.equals(Status.DOWN)) {
            return InstanceStatus.DOWN;
        }
        // Any status other than UP, OUT_OF_SERVICE or DOWN becomes UNKNOWN.
        return InstanceStatus.UNKNOWN;
    }
}
