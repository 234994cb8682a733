/*
 * Records statistics for one request to one chosen server. The constructor opens a connection
 * count on the server's Ribbon ServerStats and starts a timer. A later recordStats call stops the
 * timer and reports the outcome and duration to the context and to an optional extra
 * StatsRecorder. With a null server nothing is opened and recordStats does nothing.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import cn.com.drabevia.asdk.remoting.loadbalance.StatsRecorder;

import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerStats;
import com.netflix.servo.monitor.Stopwatch;

import java.util.concurrent.TimeUnit;

public class RibbonStatsRecorder {
    private RibbonLoadBalanceContext context;
    private ServerStats serverStats;
    private Stopwatch tracer;
    private StatsRecorder statsRecorder;

    public RibbonStatsRecorder(RibbonLoadBalanceContext context, Server server, StatsRecorder statsRecorder) {
        this.context = context;
        this.statsRecorder = statsRecorder;
        if (server != null) {
            this.serverStats = context.getServerStats(server);
            context.noteOpenConnection(serverStats);
            this.tracer = context.getExecuteTracer().start();

            if (statsRecorder != null) {
                statsRecorder.openConnection();
            }
        }
    }

    public void recordStats(Object entity) {
        recordStats(entity, null);
    }

    public void recordStats(Throwable t) {
        recordStats(null, t);
    }

    protected void recordStats(Object entity, Throwable exception) {
        if (tracer != null && serverStats != null) {
            // Stops the watch the constructor started, so recordStats is meant to be called once
            // per recorder.
            tracer.stop();

            long duration = tracer.getDuration(TimeUnit.MILLISECONDS);
            // The one-argument overloads always leave one of entity or exception null, telling
            // success from failure.
            context.noteRequestCompletion(serverStats, entity, exception, duration, null);
            if (statsRecorder != null) {
                statsRecorder.recordStats(entity, exception, duration);
            }
        }
    }
}
