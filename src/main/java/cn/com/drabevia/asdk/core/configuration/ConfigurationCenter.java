package cn.com.drabevia.asdk.core.configuration;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.ConfigurationException;
import cn.com.drabevia.asdk.core.IClient;
import cn.com.drabevia.asdk.core.IDataManager;

import java.io.Closeable;
import java.util.List;

/**
 * <p>负责获取配置和监听配置配置变更</p>
 *
 *
 */
public interface ConfigurationCenter<V extends Interest, T> extends Closeable, IClient<T> {

    /**
     * 订阅配置
     * @param uri
     * @param listener
     * @throws ConfigurationException
     */
    void subscribe(URI uri, NotifyListener<V> listener) throws ConfigurationException;

    /**
     * 释放配置,取消注册
     * @param uri
     * @param listener
     * @throws ConfigurationException
     */
    void unsubscribe(URI uri, NotifyListener<V> listener) throws ConfigurationException;

    /**
     * Watches uri once for the given interest and reports inactive or activated states to the
     * listener.
     */
    void watchOnetime(URI uri, V interest, StructureStateListener listener);

    /**
     * Returns the data manager this center works with.
     */
    IDataManager dataManager();

    /**
     * 获取子节点
     *
     *
     * @param path
     * @param listener 可以为<code>null</code>
     * @return 子节点列表
     */
    @Deprecated
    List<String> subscribe(String path, ChildListener listener, long timeout)
            throws ConfigurationException;

    /**
     * 释放监听节点
     *
     *
     * @param path
     * @param listener
     */
    @Deprecated
    void unsubscribe(String path, ChildListener listener) throws ConfigurationException;

}
