package cn.com.drabevia.asdk.core.monitor;

import cn.com.drabevia.asdk.core.monitor.tag.Tag;

import java.util.Set;

/**
 * <p>The basic interface that all monitors must implement.</p>
 */
public interface Monitor<T> {

    /**
     * Returns the current value for this monitor.
     * The type is specific to different implementations.
     */
    T getValue();

    /**
     *  <p>
     *      Returns the dimensions that availably profile this metric. For example, if you
     *      are measuring server request latencies dimensions might be: method, status and server.
     *  </p>
     */
    Set<Tag> tags();

}
