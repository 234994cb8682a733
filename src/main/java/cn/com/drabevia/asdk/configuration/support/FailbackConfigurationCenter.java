/*
 * Adds retry on failure to subscribe and unsubscribe. The final doSubscribe and doUnsubscribe call
 * the subclass's _doSubscribe and _doUnsubscribe, and when these throw, they record the interest
 * under its URI in failedSubscribed or failedUnsubscribed instead of passing the exception on.
 * startInternal schedules retry on a one-thread executor every REGISTRY_RETRY_PERIOD ms, and
 * destroyInternal cancels the task and shuts the executor down. Each retry pass replays the
 * recorded calls, drops those that now succeed, and hands the NotifyBeans of successful
 * resubscriptions to notifyAll per URI. Failures are logged at most once an hour per interest, and
 * whole-pass failures only on every 50th pass.
 */
package cn.com.drabevia.asdk.configuration.support;

import cn.com.drabevia.asdk.common.NamedThreadFactory;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.ConfigurationException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FailbackConfigurationCenter<T,V extends Interest> extends RecoverableConfigurationCenter<T, V> {

    /**
     * Window after logging a retry failure for an interest during which its further failures stay
     * silent: 60*60*1000 = 3,600,000 ms.
     */
    private static final int RETRY_LOG_PERIOD = 60 * 60 * 1000; // 1h;
    
    public static final int REGISTRY_RETRY_PERIOD = 5000;

    // 定时线程池执行器;
    private final ScheduledExecutorService retryExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory(
            "SubscribeFailedRetryTimer", true));

    // 定时重试任务;
    private ScheduledFuture<?> retryFuture;

    // 获取失败监听
    private final ConcurrentMap<URI, Set<V>> failedSubscribed = new ConcurrentHashMap<URI, Set<V>>();

    // 取消失败监听;
    private final ConcurrentMap<URI, Set<V>> failedUnsubscribed = new ConcurrentHashMap<URI, Set<V>>();

    /**
     * Counts retry passes that got past the isAvailable check; canLog() reads it.
     */
    private AtomicInteger retrys = new AtomicInteger(0);

    /**
     * Maps each interest to the earliest time in ms at which its next retry failure may be logged;
     * no entry means it may be logged now.
     */
    private ConcurrentMap<V, Long> retryLogHolder = new ConcurrentHashMap<V, Long>();

    public FailbackConfigurationCenter(URI uri) {
        super(uri);
    }

    /**
     * Returns _doSubscribe's result on success; on failure it returns null, throws nothing and
     * queues the interest for retry. Clearing the old failure record first keeps a fresh call from
     * leaving a stale retry behind.
     */
    @Override
    protected final NotifyBean doSubscribe(URI uri, V interest) throws ConfigurationException {

        // 删除上一次监听失败的监听
        removeFailedSubscribed(uri, interest);

        try {
            // 处理返回方法订阅的结果; 失败时记录下来,等待定时任务重新执行;
            return _doSubscribe(uri, interest);
        } catch (Exception e) {

            if (logger.isWarnEnabled()) {
                logger.warn("订阅信息失败，订阅为:" + interest.getInterest());
            }

            // 添加一个失败监听;
            Set<V> listeners = failedSubscribed.get(uri);
            if (listeners == null) {
                // putIfAbsent followed by get makes racing threads share one set: only the first
                // set created is kept, and both threads add to it.
                failedSubscribed.putIfAbsent(uri, new ConcurrentHashSet<V>());
                listeners = failedSubscribed.get(uri);
            }
            listeners.add(interest);
        }
        return null;
    }

    protected abstract NotifyBean _doSubscribe(URI uri, V interest) throws ConfigurationException;

    /**
     * Clears the pair from both maps, so a new subscribe cancels a pending unsubscribe retry and
     * the reverse; emptied sets stay in the maps and retry skips them.
     */
    private void removeFailedSubscribed(URI uri, V listener) {

        Set<V> interests = failedSubscribed.get(uri);
        if (interests != null) {
            interests.remove(listener);
        }
        interests = failedUnsubscribed.get(uri);
        if (interests != null) {
            interests.remove(listener);
        }
    }

    @Override
    protected final void doUnsubscribe(URI uri, V interest) throws ConfigurationException {

        // 移除订阅的步骤
        removeFailedSubscribed(uri, interest);
        try {

            // Any exception is swallowed and the interest queued for retry; unlike doSubscribe,
            // nothing is logged here.
            _doUnsubscribe(uri, interest);

        } catch (Exception e) {
            Set<V> listeners = failedUnsubscribed.get(uri);
            if (listeners == null) {
                failedUnsubscribed.putIfAbsent(uri, new ConcurrentHashSet<V>());
                listeners = failedUnsubscribed.get(uri);
            }
            listeners.add(interest);
        }
    }

    @Override
    public final void close() throws IOException {
        // Lets the center be closed as a Closeable: destroy's LifecycleException is rethrown as an
        // IOException.
        try {
            destroy();
        } catch (LifecycleException e) {
            throw new IOException(e);
        }
    }

    protected abstract void _doUnsubscribe(URI uri, V interest) throws ConfigurationException;

    /**
     * 启动定时任务,周期性重试失败的订阅/取消订阅;
     */
    @Override
    protected void startInternal() throws LifecycleException {
        // scheduleWithFixedDelay starts each pass REGISTRY_RETRY_PERIOD ms after the previous one
        // ends, so passes never overlap. Catching Throwable keeps the schedule alive, since a task
        // that throws is not run again.
        this.retryFuture = retryExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    retry();
                } catch (Throwable t) {
                    logger.error("Unexpected error occur at failed retry, cause: " + t.getMessage(), t);
                }
            }
        }, REGISTRY_RETRY_PERIOD, REGISTRY_RETRY_PERIOD, TimeUnit.MILLISECONDS);
        super.startInternal();
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        try {
            // Each step catches and logs its own failure so the executor shutdown and
            // super.destroyInternal still run.
            retryFuture.cancel(true);
        } catch (Throwable t) {
            logger.warn(t.getMessage(), t);
        }
        try {
            retryExecutor.shutdown();
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
        }
        super.destroyInternal();
    }

    private void retry() {

        // While unavailable, the pass does nothing and retrys is not incremented.
        if (!isAvailable()) {
            return;
        }

        if (!failedSubscribed.isEmpty()) {

            // Shallow copy: the sets inside are the live ones from failedSubscribed. The loop
            // walks a second copy so that entries with empty sets can be removed from the first
            // while iterating.
            Map<URI, Set<V>> failed = new HashMap<URI, Set<V>>(failedSubscribed);
            for (Map.Entry<URI, Set<V>> entry : new HashMap<URI, Set<V>>(failed).entrySet()) {
                if (entry.getValue() == null || entry.getValue().size() == 0) {
                    failed.remove(entry.getKey());
                }
            }

            if (failed.size() > 0) {
                try {

                    StringBuilder builder = new StringBuilder("Failed to retry subscribe: ");
                    boolean hasException = false;
                    for (Map.Entry<URI, Set<V>> entry : failed.entrySet()) {

                        URI uri = entry.getKey();

                        Set<V> listeners = entry.getValue();

                        List<NotifyBean> beans = new ArrayList<NotifyBean>();

                        for (V listener : listeners) {
                            try {

                                // 监听的过程;
                                NotifyBean bean = _doSubscribe(uri, listener);
                                // Only a successful call reaches here; removing the interest from
                                // the live set stops future retries of it.
                                listeners.remove(listener);

                                if (bean != null) {
                                    beans.add(bean);
                                }

                            } catch (Throwable t) {
                                hasException = true;
                                // Appends the failure only if this interest has not been logged
                                // within its window, then pushes its next allowed time an hour
                                // ahead: logged at time t, it stays silent until t + 3,600,000 ms.
                                if (canLog(listener)) {

                                    builder.append("\n{interest=[").append(listener).append("] , msg=[" + t.getMessage()).append("]};");

                                    retryLogHolder.put(listener, System.currentTimeMillis() + RETRY_LOG_PERIOD);
                                }
                            }
                        }

                        // 重新注册之后 , 需要刷新不同层级的路由;
                        if (!beans.isEmpty()) {
                            // All beans from one URI's successful resubscriptions go in a single
                            // call.
                            notifyAll(uri, beans);
                        }
                    }
                    // 27 is the length of the builder's opening text, so this logs only when at
                    // least one failure was appended; hasException can be true while every failing
                    // interest was held back by canLog(listener).
                    if (hasException && builder.length() > 27) {

                        if (logger.isInfoEnabled()) {
                            logger.info(builder.toString());
                        }

                    }
                } catch (Throwable t) { // Ignore all the exceptions and wait for the next retry
                    // canLog() limits this to passes where retrys is a multiple of 50, such as 0,
                    // 50 and 100.
                    if (logger.isInfoEnabled() && canLog()) {
                        logger.info("Failed to retry subscribe " + failed + ", waiting for again, cause: " + t.getMessage(), t);
                    }
                }
            }
        }

        if (!failedUnsubscribed.isEmpty()) {

            Map<URI, Set<V>> failed = new HashMap<URI, Set<V>>(failedUnsubscribed);

            for (Map.Entry<URI, Set<V>> entry : new HashMap<URI, Set<V>>(failed).entrySet()) {
                if (entry.getValue() == null || entry.getValue().size() == 0) {
                    failed.remove(entry.getKey());
                }
            }

            if (failed.size() > 0) {

                try {
                    for (Map.Entry<URI, Set<V>> entry : failed.entrySet()) {

                        URI uri = entry.getKey();

                        Set<V> listeners = entry.getValue();

                        for (V listener : listeners) {
                            try {
                                _doUnsubscribe(uri, listener);
                                // On success the interest leaves the live set and its log window
                                // entry is dropped.
                                listeners.remove(listener);
                                retryLogHolder.remove(listener);
                            } catch (Throwable t) {
                                if (logger.isInfoEnabled() && canLog(listener)) {
                                    logger.info("Failed to retry unsubscribe " + failed + ", waiting for again, cause: " + t.getMessage(), t);

                                    retryLogHolder.put(listener, System.currentTimeMillis() + RETRY_LOG_PERIOD);
                                }
                            }
                        }

                    }
                } catch (Throwable t) { // Ignore all the exceptions and wait for the next retry
                    if (logger.isInfoEnabled() && canLog()) {
                        logger.info("Failed to retry unsubscribe " + failed + ", waiting for again, cause: " + t.getMessage(), t);
                    }
                }

            }

        }

        retrys.incrementAndGet();
    }

    /**
     * True if the interest has never been logged or its hour-long window has passed.
     */
    private boolean canLog(V listener) {
        Long old = retryLogHolder.get(listener);
        if (old == null) {
            return true;
        }
        return System.currentTimeMillis() >= old;
    }

    private boolean canLog() {

        if (retrys.get() % 50 != 0) { // 避免每次都输出相关日志，每50次重试输出一次;
            return false;
        }
        return true;
    }
}
