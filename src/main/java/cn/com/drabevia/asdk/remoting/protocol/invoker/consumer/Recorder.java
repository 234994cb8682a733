/*
 * Counts calls per object in a static, process-wide map and formats the counts as text. record can
 * be called from many threads; display reads the concurrent map without locking, so its output may
 * miss updates made while it runs.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 消息监控
 * <p>
 *
 */

public class Recorder {

    /**
     * Entries are added and never removed.
     */
    private static ConcurrentMap<Object, Item> items = new ConcurrentHashMap<>(100);

    public static void record(Object obj) {
        // get first avoids allocating an Item in the common case. putIfAbsent settles a race so
        // that two threads recording a new object share one counter.
        Item item = items.get(obj);
        if (item == null) {
            item = new Item(obj);
            Item old = items.putIfAbsent(obj, item);
            if (old != null) {
                item = old;
            }
        }
        item.record.incrementAndGet();
    }

    /**
     * One line per object, in the map's iteration order, using Item.toString.
     */
    public static String display() {
        StringBuilder display = new StringBuilder(1024);
        display.append("Records:\n");
        Collection<Item> values = items.values();
        for (Iterator<Item> it = values.iterator(); it.hasNext();) {
            Item next = it.next();
            display.append("    ");
            display.append(next);
            display.append("\n");
        }
        return display.toString();
    }

    private static class Item {

        private Object         obj;

        private AtomicInteger record = new AtomicInteger(0);

        public Item(Object obj) {
            this.obj = obj;
        }

        @Override
        public String toString() {
            return "Item [obj=" + obj + ", record=" + record + "]";
        }

    }

}
