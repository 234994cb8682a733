/*
 * Generic callback that processes one value of its type parameter.
 */
package cn.com.drabevia.asdk.core.configuration;

public interface IWatcher<T> {
    void process(T t);
}
