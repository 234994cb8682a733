package cn.com.drabevia.asdk.core;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.remoting.Invoker;

import java.util.Map;

/**
 * 动态代理接口
 */
public interface ProxyFactory {

    /**
     * <p>getProxy.</p>
     *
     * @param invoker            a {@link cn.com.drabevia.asdk.core.remoting.Invoker} object
     * @param interfaces         a {@link java.lang.Class} object
     * @param attachments        a {@link java.util.Map} attachment
     * @param <T>                a T object
     * @return a {@link java.lang.Object} object
     * @throws java.lang.RuntimeException if any.
     */
    <T> T getProxy(Invoker<?, ?> invoker, Class<?> interfaces, Map<String, String> attachments) throws RuntimeException;

    /**
     * <p>getProxy.</p>
     *
     * @param invoker            a {@link cn.com.drabevia.asdk.core.remoting.Invoker} object
     * @param interfaces         a {@link java.lang.Class} object
     * @param attachments        a {@link java.util.Map} attachment
     * @param <T>                a T object
     * @return a {@link java.lang.Object} object
     */
    <T> T getProxy(Invoker<?, ?> invoker, Class<?>[] interfaces, Map<String, String> attachments);

    /**
     * 获取代理的Invoker
     *
     * @param proxy   a {@link java.lang.Object} object
     * @param types   a {@link java.lang.Class} object
     * @param attachments a {@link java.util.Map} attachment
     * @param uri     a {@link cn.com.drabevia.asdk.common.URI} object
     * @return a {@link cn.com.drabevia.asdk.core.remoting.Invoker} object
     */
    Invoker<?, ?> getInvoker(Object proxy, Class<?>[] types, URI uri, Map<String, String> attachments);
}
