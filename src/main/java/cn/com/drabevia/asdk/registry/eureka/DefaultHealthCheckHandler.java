package cn.com.drabevia.asdk.registry.eureka;

import cn.com.drabevia.asdk.core.registry.health.Health;
import cn.com.drabevia.asdk.core.registry.health.Status;

import com.netflix.appinfo.HealthCheckHandler;
import com.netflix.appinfo.InstanceInfo.InstanceStatus;

public class DefaultHealthCheckHandler implements HealthCheckHandler {
    private EurekaDiscovery discovery;

    public DefaultHealthCheckHandler(EurekaDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public InstanceStatus getStatus(InstanceStatus currentStatus) {
        Health health = discovery.instanceHealth();
        // With no health report, keep the status Eureka already holds rather than forcing one.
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
        // Any status not matched above is reported to Eureka as UNKNOWN.
        return InstanceStatus.UNKNOWN;
    }
}
