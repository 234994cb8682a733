/*
 * Reports the health of one service invoker. It is either UP unconditionally or, when enabled and
 * the URI names a health scenario and version, the result of a probe sent through the protocol.
 * Active checks are throttled by limit milliseconds using lastCheck, and between checks the cached
 * health is returned. reset reloads limit and the enabled flag, and the setters override them
 * until the next reset.
 */
package cn.com.drabevia.asdk.remoting.protocol;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import org.springframework.util.Assert;
import cn.com.drabevia.asdk.common.support.FixedParameters;
import cn.com.drabevia.asdk.core.registry.health.Health;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A default health indicator implementation.
 *
 * 
 */
public class DefaultHealthIndicator implements HealthIndicator {

    private static final Logger logger = LoggerFactory.getLogger(DefaultHealthIndicator.class);

    private final Protocol<? extends IContext> protocol;

    private final URI serviceUri;

    /**
     * Starts at 0, so with a small limit the first active call is never throttled.
     */
    private final AtomicLong lastCheck = new AtomicLong();

    private volatile Health health = null;

    private final Invoker<?, IContext> invoker;

    private volatile boolean usable;

    private volatile long limit;

    @SuppressWarnings("unchecked")
    public DefaultHealthIndicator(Protocol<? extends IContext> protocol,
            Invoker<?, ? extends IContext> invoker, URI serviceUri) {
        this.protocol = protocol;
        this.invoker = (Invoker<?, IContext>) invoker;
        this.serviceUri = serviceUri;

        // The fields are assigned first. Each Spring assertion throws IllegalArgumentException on
        // a null argument, so the constructor fails before reset runs.
        Assert.notNull(protocol, "cn/com/drabevia/asdk/remoting/protocol");
        Assert.notNull(invoker, "invoker");
        Assert.notNull(serviceUri, "serviceUri");

        reset();
    }

    /**
     * Reloads the check interval from the service URI and the switch from the fixed parameters.
     */
    public void reset() {
        // A missing limit parameter gives 0, meaning every call probes. A non-numeric value throws
        // NumberFormatException here. The switch defaults to false.
        this.limit = Long.parseLong(serviceUri.getParameter(Constants.P_HEALTH_LIMIT_KEY, "0"));
        this.usable = FixedParameters.parameter().getBoolean("health.enabled", false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Health health() {

        try {
            String service = serviceUri.getService();
            String version = serviceUri.getVersion();
            String scenario = serviceUri.getParameter(Constants.P_HEALTH_CODE_KEY);
            // 增加版本判断，元数据必须有版本信息
            String scenarioVersion =serviceUri.getParameter(Constants.P_HEALTH_VERSION_KEY,null);
            // Passive mode: when disabled, or when the scenario or its version is missing, the
            // result is always UP.
            if (!usable || scenario == null ||scenarioVersion ==null ) {
                // 被动直接OK，总是通行。
                health = Health.up().withDetail("message", "always up").build();
                return health;
            }

            long current = System.currentTimeMillis();
            long last = lastCheck.get();
            // Example: with limit 5000, last 10000 and current 12000, 15000 > 12000, so the cached
            // value is returned. Past the interval, compareAndSet lets only one concurrent caller
            // probe, and the others return the cached value.
            if (last + limit > current
                    || !lastCheck.compareAndSet(last, current)) {
                // 时间间隔没到，先返回上一次。
                return health;
            }

            // 主动。
            Invocation invocation = protocol.healthInvocation(service,
                    version, scenario, scenarioVersion);
            Result result = invoker.invoke(invocation,
                    protocol.buildContext(invoker, invocation, null, null));

            // An AsyncResult is waited on. An InterruptedException from get propagates to the
            // outer catch.
            if (result instanceof AsyncResult) {
                try {
                    ((AsyncResult) result).get();
                } catch (ExecutionException e) {
                    health = Health.down(e).build();
                }
            }

            if (result.hasException()) {
                health = Health.down(result.getException()).build();
            } else {
                health = Health.up().withDetail("message",
                        result.getValue() == null ? "no message"
                                : result.getValue().toString())
                        .build();
            }
        } catch (Throwable e) {
            // Any throwable from building or sending the probe is logged and reported as UP
            // carrying the exception, not as DOWN.
            logger.warn("Health check invoke failed. ", e);
            health = Health.up().withException(e).build();
        }

        if (logger.isInfoEnabled()) {
            logger.info("Health check activated. status:" + health.toString());
        }

        return health;
    }

    /**
     * Overrides the switch read by reset until reset runs again.
     */
    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    /**
     * Overrides the throttle interval in milliseconds until reset runs again.
     */
    public void setLimit(long limit) {
        this.limit = limit;
    }
}
