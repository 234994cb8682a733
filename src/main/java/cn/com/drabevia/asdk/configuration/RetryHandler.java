/*
 * Defines a single per-key check telling whether a retry is allowed.
 */
package cn.com.drabevia.asdk.configuration;

public interface RetryHandler {

    /**
     * 是否能进行重试
     */
    boolean canRetry(String key);

}
