/*
 * Counts references per object and hands an object to a RecycleCallback once it has been flagged
 * by onRecycle and its count falls to zero. mark increments the count, release decrements it, and
 * recycling happens only inside a release that reaches zero. Because recycling sets the counter to
 * -1, a later mark builds a fresh counter.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 可以回收对象的Holder
 * <p>
 */

public class Recycler {

    private ConcurrentMap<Object, AtomicInteger> references;
    private final RecycleCallback callback;
    private ConcurrentHashSet<Object> on;

    public Recycler(RecycleCallback callback) {
        references = new ConcurrentHashMap<>();
        this.callback = callback;
        // The callback is required because release calls it without a null check.
        if (this.callback == null) {
            throw new IllegalArgumentException("recycleCallback can not be null");
        }
        on = new ConcurrentHashSet<>();
    }

    /**
     * Only flags the object; the callback runs later, when a release brings its count to zero.
     */
    public void onRecycle(Object obj) {
        on.add(obj);
    }

    public void mark(Object obj) {
        // Loops until the increment sticks. A negative count means a concurrent release already
        // recycled this object, so that stale counter is removed and the loop starts over with a
        // new one.
        while (true) {
            AtomicInteger count = references.get(obj);
            if (count == null) {
                count = new AtomicInteger();
                AtomicInteger old = references.putIfAbsent(obj, count);
                if (old != null) {
                    count = old;
                }
            }
            int value = count.get();
            if (value < 0) {
                references.remove(obj, count);
            } else if (count.compareAndSet(value, value + 1)) {
                return;
            }
        }
    }

    /**
     * Objects that were never marked are ignored.
     */
    public void release(Object obj) {
        AtomicInteger count = references.get(obj);
        if (count == null) {
            return;
        }
        int ref = count.decrementAndGet();
        // The compareAndSet from 0 to -1 lets only one thread recycle, and it also makes
        // concurrent mark calls retry with a new counter. Exceptions from the callback are
        // swallowed, after the entry and the flag have been removed.
        if (ref == 0 && on.contains(obj) && count.compareAndSet(0, -1)) {
            try {
                references.remove(obj, count);
                on.remove(obj);
                callback.onRecycle(obj);
            } catch (Throwable e) {
                // ignore
            }
        }
    }

}
