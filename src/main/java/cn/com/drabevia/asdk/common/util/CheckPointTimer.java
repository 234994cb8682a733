/*
 * Records named timestamps per thread and renders them as one timeline string. push appends to a
 * queue held in a ThreadLocal, and build drains that queue in insertion order. clear drops the
 * thread's queue entirely. Because build empties the queue but leaves it attached to the thread,
 * clear is needed to release it on pooled threads.
 */
package cn.com.drabevia.asdk.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Queue;

public class CheckPointTimer {
    private static ThreadLocal<Queue<Pair>> _local_ = new ThreadLocal<Queue<Pair>>() {
        @Override
        protected Queue<Pair> initialValue() {
            return new ArrayDeque<Pair>();
        }
    };

    public static void push(String key, long timestamp) {
        Queue<Pair> queue = _local_.get();
        queue.offer(new Pair(key, timestamp));
    }

    public static String build() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long last = 0;
        Queue<Pair> queue = _local_.get();
        Pair pair = null;
        StringBuilder builder = new StringBuilder();
        builder.append("调用时间线：[");
        while ((pair = queue.poll()) != null) {
            // The first entry has no predecessor, so it prints only the key, the raw millis and
            // the formatted time. Each later entry also gets the gap to the previous one: pushes
            // at 1000 and 1250 give 250 on the second. A previous timestamp of 0 also counts as no
            // predecessor.
            if (last == 0) {
                builder.append("(")
                        .append(pair.key)
                        .append(",")
                        .append(pair.timestamp)
                        .append(",")
                        .append(format.format(new Date(pair.timestamp)))
                        .append(")");
            } else {
                builder.append("(")
                        .append(pair.key)
                        .append(",")
                        .append(pair.timestamp)
                        .append(",")
                        .append(format.format(new Date(pair.timestamp)))
                        .append(",")
                        .append(pair.timestamp - last)
                        .append(")");
            }
            last = pair.timestamp;
        }
        builder.append("]");
        return builder.toString();
    }

    public static void clear() {
        _local_.remove();
    }

    private static class Pair {
        String key;
        long timestamp;

        Pair(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }
}
