/*
 * Future for a remote call's reply, registered by ID in a static map until a response, an error or
 * a timeout removes it. The transport side completes it through the static responseReceived and
 * exceptionCaught methods, which remove the ID before completing, so only the first completion
 * applies and later ones are logged as late. A daemon watchdog thread scans the map every second
 * and fails overdue futures with a TimeoutException. The Result methods expose the same state,
 * with value, failure and event type all derived from the future.
 */
package cn.com.drabevia.asdk.core.remoting.result;

import cn.com.drabevia.asdk.common.future.AbstractFuture;
import cn.com.drabevia.asdk.common.future.IFuture;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.remoting.ResultEventType;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 1. 远程调用异步结果
 * 2. 超时机制(默认超时机制)
 */
public class AsyncResult extends AbstractFuture implements IFuture, Result {

    private static final long serialVersionUID = -2374008871152371158L;
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncResult.class);

    private static final AtomicLong ID_GENERATOR = new AtomicLong(0);
    /**
     * Pending futures by ID; entries leave only through responseReceived, exceptionCaught or a
     * timed-out get().
     */
    private static final ConcurrentMap<String, AsyncResult> FUTURES = new ConcurrentHashMap<String, AsyncResult>();

    static {
        // Started once when the class loads; as a daemon thread it does not keep the JVM alive.
        Thread th = new Thread(new FutureWatchdog());
        th.setName("AsyncResultDog");
        th.setDaemon(true);
        th.start();
    }

    // Future ID
    private final String ID;
    // 超时时间(Nano)
    private final long TIMEOUT;
    // 起始时间(Nano)
    private final long BEGIN_TIME = System.nanoTime();
    // 附件
    private Map<String, String> attachments = new HashMap<String, String>();
    // 内联信息
    private MultiValueMap<String, String> inline = new LinkedMultiValueMap<String, String>(4);

    /**
     * Not put into FUTURES, so the watchdog never scans it.
     */
    public AsyncResult() {
        this.TIMEOUT = 0;
        this.ID = "Empty";
    }

    public AsyncResult(long timeout) {
        // IDs come from a shared counter, e.g. future_0 then future_1, so they differ within one
        // JVM unless a caller passes the same string to the two-argument constructor.
        this("future_" + ID_GENERATOR.getAndIncrement(), timeout);
    }

    public AsyncResult(String uuid, long timeout) {
        if (uuid == null || uuid.isEmpty()) {
            throw new NullPointerException("id is null");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must be >= 0");
        } else if (timeout == 0) {
            // Zero means no timeout: Long.MAX_VALUE milliseconds saturates to Long.MAX_VALUE
            // nanoseconds, which the elapsed time in isTimeout cannot exceed.
            timeout = Long.MAX_VALUE;
        }
        this.ID = uuid;
        this.TIMEOUT = TimeUnit.MILLISECONDS.toNanos(timeout);
        // Registration happens inside the constructor, so a duplicate ID throws Error after this
        // object is built and leaves the existing entry in place.
        AsyncResult pre = FUTURES.putIfAbsent(uuid, this);
        if (pre != null) {
            throw new Error("Future's id[" + uuid + "] is duplicate");
        }
    }

    public long getTimeoutInMill() {
        return TimeUnit.NANOSECONDS.toMillis(TIMEOUT);
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        try {
            // Waits up to TIMEOUT nanoseconds; on timeout the entry is removed so a late reply is
            // only logged, and the TimeoutException is wrapped in an ExecutionException.
            return get(TIMEOUT, TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            FUTURES.remove(ID);
            throw new ExecutionException(e);
        }
    }

    // Respsose为Result类型(方法重载)
    public static AsyncResult responseReceived(String futureId, Result response) {
        // Removing first means a reply racing the watchdog or a second reply is applied at most
        // once; attachments and inlines are copied before setSuccess, so they are in place when
        // the future completes.
        AsyncResult future = FUTURES.remove(futureId);
        if (future == null) { // 超时返回
            LOGGER.warn(String.format("The timeout response finally returned at %s, response: %s",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), response));
        } else {
            future.setAttachments(response.getAttachments());
            future.setInlines(response.getInline());
            future.setSuccess(response.getValue());
            return future;
        }
        return null;
    }

    // Response为Object类型(方法重载)
    public static AsyncResult responseReceived(String futureId, Object response) {
        // Java picks this overload at compile time whenever the argument's static type is not
        // Result, as from setValue, so a Result passed this way becomes the value itself and is
        // not unpacked.
        AsyncResult future = FUTURES.remove(futureId);
        if (future == null) { // 超时返回
            LOGGER.warn(String.format("The timeout response finally returned at %s, response: %s",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), response));
        } else {
            future.setSuccess(response);
            return future;
        }
        return null;
    }

    // 异常处理(Future)
    public static AsyncResult exceptionCaught(String futureId, Throwable cause) {
        // The watchdog also comes through here, which is why a TimeoutException cause shows up as
        // TIMEOUT in getEventType.
        AsyncResult future = FUTURES.remove(futureId);
        if (future != null) {
            future.setFailure(cause);
            return future;
        } else {
            LOGGER.warn(String.format("The timeout response finally returned at %s, response: %s",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), cause));
            return null;
        }
    }

    // 超时判定
    private boolean isTimeout() {
        // Subtracting nanoTime readings stays correct even if the counter wraps; e.g. a 3000 ms
        // timeout compares against 3,000,000,000 ns of elapsed time.
        return System.nanoTime() - BEGIN_TIME > TIMEOUT;
    }

    public String getId() {
        return ID;
    }

    @Override
    public String toString() {
        String superInfo = _toString();
        // nanoTime has no fixed origin, so this seconds value only orders futures within one JVM.
        String beginTime = String.valueOf(TimeUnit.SECONDS.convert(this.BEGIN_TIME, TimeUnit.NANOSECONDS));
        String appendedInfo = " ,timeoutInMills= " + getTimeoutInMill() + " ,beginTimeInSeconds= " + beginTime
                + " ,future Id = " + this.ID;
        return superInfo + appendedInfo;
    }

    public String _toString() {
        final StringBuilder sb = new StringBuilder("AsyncResult{");
        sb.append("ID='").append(ID).append('\'');
        sb.append(", TIMEOUT=").append(TIMEOUT);
        sb.append(", BEGIN_TIME=").append(BEGIN_TIME);
        sb.append(", attachments=").append(attachments);
        sb.append(", inline=").append(inline);
        sb.append(", value=").append(getNow());
        sb.append(", cause=").append(getException());
        sb.append('}');
        return sb.toString();
    }

    // 监控线程
    private static class FutureWatchdog implements Runnable, Serializable {

        private static final long serialVersionUID = -4642054004136771375L;

        @Override
        public void run() {
            while (true) {
                {
                    try {
                        // ConcurrentHashMap iteration tolerates removals during the scan,
                        // including those made by exceptionCaught below.
                        for (AsyncResult future : FUTURES.values()) {
                            if (future == null || future.isDone()) {
                                continue;
                            }

                            if (future.isTimeout()) { // 调用超时
                                // create exception response.
                                exceptionCaught(future.ID, new TimeoutException(
                                        String.format("AsyncResult timeout [ID=%s, timeout=%s]", future.ID, future.TIMEOUT)));
                            }
                        }
                        // Catching Throwable keeps the loop alive; a failure mid-scan skips this
                        // sleep, so the next scan starts at once.
                        Thread.sleep(1000);
                    } catch (Throwable e) {
                        LOGGER.error("Exception when scan the timeout future of outService", e);
                    }
                }
            }
        }
    }

    // ---------------------- Result ----------------------------//

    @Override
    public Object getValue() {
        try {
            // Blocks like get(), but returns the failure instead of throwing: cause(), or the
            // timeout or interrupt exception when no cause is set.
            return get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then returns the InterruptedException as the value.
            Thread.currentThread().interrupt();
            return e;
        } catch (Exception e) {
            Throwable cause = cause();
            return cause != null ? cause : (e.getCause() != null ? e.getCause() : e);
        }
    }

    @Override
    public void setValue(Object value) {
        // Completes through the registry, so it only takes effect while this future is still
        // registered under its ID; otherwise the value is logged as a late response.
        responseReceived(ID, value);
    }

    @Override
    public Throwable getException() {
        return cause();
    }

    @Override
    public void setException(Throwable throwable) {
        exceptionCaught(ID, throwable);
    }

    @Override
    public boolean hasException() {
        // False while pending; true after any failure, including a timeout.
        return isDone() && !isSuccess();
    }

    @Override
    public Object getResult() throws Throwable {
        // Unlike getValue, this does not call get().
        return getNow();
    }

    @Override
    public Map<String, String> getAttachments() {
        return attachments;
    }

    @Override
    public String getAttachment(String key) {
        return attachments.get(key);
    }

    @Override
    public String getAttachment(String key, String defaultValue) {
        String result = attachments.get(key);
        if (result == null || result.length() == 0) {
            result = defaultValue;
        }
        return result;
    }

    @Override
    public void setAttachments(Map<String, String> map) {
        // Merges into the existing map; null or empty input leaves it unchanged.
        if (map != null && map.size() > 0) {
            attachments.putAll(map);
        }
    }

    @Override
    public void setAttachment(String key, String value) {
        attachments.put(key, value);
    }

    @Override
    public MultiValueMap<String, String> getInline() {
        // Returns a copy, so changes by the caller do not reach this result.
        return new LinkedMultiValueMap<String, String>(this.inline);
    }

    @Override
    public void addInline(String key, String value) {
        inline.add(key, value);
    }

    @Override
    public void setInline(String key, String value) {
        inline.set(key, value);
    }

    @Override
    public void setInlines(MultiValueMap<String, String> inlines) {
        // Replaces rather than merges: existing inline entries are cleared first.
        inline.clear();
        inline.addAll(inlines);
    }

    @Override
    public List<String> getInline(String key) {
        return inline.get(key);
    }

    @Override
    public ResultEventType getEventType() {
        // Null while pending; once done, success gives SUCCESS, a TimeoutException cause such as
        // the watchdog sets gives TIMEOUT, and any other cause gives FAILURE.
        return isDone() ? (isSuccess() ? ResultEventType.SUCCESS : (cause() instanceof TimeoutException ? ResultEventType.TIMEOUT : ResultEventType.FAILURE)) : null;
    }

    @Override
    public void setEventType(ResultEventType eventType) {
        // 事件类型由 Future 状态决定，忽略设置
    }

    @Override
    public String getGlobalSequence() {
        return this.ID;
    }

    public AsyncResult clone(String uuid, long timeout) {
        // Registers a new future under uuid with a copy of the attachments; inline values and
        // completion state are not carried over.
        AsyncResult result = new AsyncResult(uuid, timeout);
        result.attachments = new HashMap<String, String>(getAttachments());
        return result;
    }
}
