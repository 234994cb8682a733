/*
 * Provides one lazily created, process-wide scheduled executor. The first call to simpleScheduled
 * builds it under the class lock, registers a termination hook that shuts it down, and only then
 * publishes it; later calls return the same instance.
 */
package cn.com.drabevia.asdk.common.support;

import cn.com.drabevia.asdk.common.NamedThreadFactory;
import cn.com.drabevia.asdk.common.SignalHook;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Executors {

    /**
     * The field is volatile so that a thread which sees the non-null reference also sees the fully
     * configured executor.
     */
    private static volatile ScheduledExecutorService scheduledExecutorService;

    public static ScheduledExecutorService simpleScheduled() {
        if (scheduledExecutorService == null) {
            synchronized (Executors.class) {
                if (scheduledExecutorService == null) {
                    // The executor has two core threads, and the 30-minute keep-alive set below
                    // applies to any threads above that core count.
                    ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(2, new NamedThreadFactory("Executor-Scheduled", true));
                    timer.setMaximumPoolSize(5);
                    timer.setKeepAliveTime(30, TimeUnit.MINUTES);
                    SignalHook.addTermHook(new Runnable() {
                        @Override
                        public void run() {
                            timer.shutdown();
                        }
                    });
                    scheduledExecutorService = timer;
                }
            }
        }
        return scheduledExecutorService;
    }
}
