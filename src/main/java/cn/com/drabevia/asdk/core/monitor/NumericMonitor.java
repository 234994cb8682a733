package cn.com.drabevia.asdk.core.monitor;

/**
 * <p>The basic interface that all numeric monitors must implement.</p>
 */
public interface NumericMonitor<T extends Number> extends Monitor<T> {}
