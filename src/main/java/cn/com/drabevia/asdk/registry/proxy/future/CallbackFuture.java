/*
 * Tracks pending asynchronous replies by id in one static map that every instance shares. The
 * constructor registers a future under its id. responseReceived or exceptionCaught then removes it
 * from the map and completes it. A daemon watchdog thread, started once when the class
 * initializes, scans the map every second and fails overdue futures through exceptionCaught.
 * Because each path removes the entry before completing it, whichever of reply or timeout removes
 * it first wins, and the later one only logs a warning.
 */
package cn.com.drabevia.asdk.registry.proxy.future;

import cn.com.drabevia.asdk.common.future.AbstractFuture;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CallbackFuture extends AbstractFuture implements IFuture {

    private static final long serialVersionUID = -2374008871152371158L;

    private static final Logger LOGGER = LoggerFactory.getLogger(CallbackFuture.class);

    private static final ConcurrentMap<String, CallbackFuture> FUTURES = new ConcurrentHashMap<String, CallbackFuture>();

    /** Callback Future id **/
    private final String ID;
    /** Callback Future timeout(ns) **/
    private final long TIMEOUT;
    /** Callback Future 创建时间 **/
    private final long BEGIN_TIME = System.nanoTime();

    static {
        // Runs once per class load, so one watchdog thread serves every CallbackFuture; being a
        // daemon, it does not keep the JVM alive.
        Thread callbackFutureWatchdog = new Thread(new FutureWatchdog());
        callbackFutureWatchdog.setName("CallbackResultDog");
        callbackFutureWatchdog.setDaemon(true);
        callbackFutureWatchdog.start();
    }

    public CallbackFuture(String id, long timeout) {
        if (id == null || id.isEmpty()) {
            // An empty id is rejected the same way as null, with a NullPointerException.
            throw new NullPointerException("id is null");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must be >= 0");
        }

        if (timeout == 0) {
            // Zero means no timeout: Long.MAX_VALUE milliseconds converted to nanoseconds
            // saturates at Long.MAX_VALUE, so isTimeout can never exceed it.
            timeout = Long.MAX_VALUE;
        }

        this.ID = id;
        // Timeout is kept in nanoseconds to compare with System.nanoTime, e.g. 3000 ms becomes
        // 3,000,000,000 ns.
        this.TIMEOUT = TimeUnit.MILLISECONDS.toNanos(timeout);

        // putIfAbsent registers atomically; on a duplicate id the earlier future stays registered
        // and this one fails with an Error.
        CallbackFuture preFuture = FUTURES.putIfAbsent(id, this);
        if (preFuture != null) {
            throw new Error("CallbackFuture's id[" + id + "] is duplicate");
        }
    }

    public static CallbackFuture responseReceived(String futureId, Object response) {
        // Removing before completing means a reply that arrives after the watchdog timed the
        // future out finds nothing and is only logged.
        CallbackFuture callbackFuture = FUTURES.remove(futureId);
        if (callbackFuture == null) {
            LOGGER.warn(String.format("The timeout response finally returned at %s, response: %s", new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), response));

            return null;
        }
        callbackFuture.setSuccess(response);
        return callbackFuture;
    }

    public static CallbackFuture exceptionCaught(String futureId, Throwable cause) {
        CallbackFuture future = FUTURES.remove(futureId);
        if (future != null) {
            future.setFailure(cause);
            return future;
        } else {
            LOGGER.warn(String.format("The timeout response finally returned at %s, response: %s", new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), cause));
        }

        return null;
    }

    private boolean isTimeout() {
        // Uses elapsed monotonic time, e.g. created at 1,000 ns with a 500 ns timeout, it is
        // overdue once nanoTime passes 1,500.
        return System.nanoTime() - BEGIN_TIME > TIMEOUT;
    }

    // 有效期检测
    private static class FutureWatchdog implements Runnable, Serializable {

        private static final long serialVersionUID = -4642054004136771375L;

        @Override
        public void run() {
            while (true) {
                try {
                    for (CallbackFuture future : FUTURES.values()) {
                        // Futures that are already done are skipped.
                        if (future == null || future.isDone()) {
                            continue;
                        }

                        if (future.isTimeout()) { // 判断超时
                            // Goes through exceptionCaught so the entry is removed; if a reply
                            // raced in first, remove returns null and only a warning is written.
                            exceptionCaught(future.ID,
                                    new TimeoutException(String.format("CallbackFuture timeout [ID=%s, timeout=%s]",
                                            future.ID, future.TIMEOUT)));
                        }
                    }

                    // A one-second scan interval means a timeout can be detected up to about a
                    // second after it expires.
                    Thread.sleep(1000);
                } catch (Throwable t) {
                    // Catching Throwable keeps the scan loop running after any error in one pass.
                    LOGGER.error("Exception when scan the timeout future of CallbackFuture", t);
                }
            }
        }
    }
}
