/*
 * Holds the state of one retried operation: attributes, failure count, last throwable, exhausted
 * flag and, for asynchronous runs, the Retrier. The fields are volatile and the attributes live in
 * a ConcurrentHashMap, so an attempt completed on another thread sees what earlier attempts
 * stored.
 */
package cn.com.drabevia.asdk.retry.context;

import cn.com.drabevia.asdk.retry.RetryContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Retry context whose attempts may run on different threads.
 */
public class RetryContextSupport implements RetryContext {
    private final RetryContext parent;
    /**
     * ConcurrentHashMap accepts no null values, which is why setAttribute removes the entry when
     * given null.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private volatile int count;
    private volatile Throwable lastThrowable;
    private volatile boolean exhaustedOnly;
    private volatile Retrier<?, ?> retrier;

    public RetryContextSupport(RetryContext parent) {
        this.parent = parent;
    }

    public RetryContext getParent() {
        return parent;
    }

    /**
     * Records the failure of an attempt; a null throwable is not counted.
     */
    public void registerThrowable(Throwable throwable) {
        // The last throwable is overwritten even by null, while the count is not, so
        // getLastThrowable can return null after counted failures.
        this.lastThrowable = throwable;
        if (throwable != null) {
            count++;
        }
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * A null value removes the attribute.
     */
    @Override
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public int getRetryCount() {
        return count;
    }

    @Override
    public Throwable getLastThrowable() {
        return lastThrowable;
    }

    @Override
    public void setExhaustedOnly() {
        this.exhaustedOnly = true;
    }

    @Override
    public boolean isExhaustedOnly() {
        return exhaustedOnly;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, E extends Throwable> Retrier<T, E> Retrier() {
        // The cast is unchecked, so the caller's type arguments are not verified; the result is
        // null until setRetrier is called.
        return (Retrier<T, E>) retrier;
    }

    public void setRetrier(Retrier<?, ?> retrier) {
        this.retrier = retrier;
    }

    @Override
    public String toString() {
        return String.format("[RetryContext: count=%d, lastException=%s, exhausted=%b]", count, lastThrowable,
                exhaustedOnly);
    }
}
