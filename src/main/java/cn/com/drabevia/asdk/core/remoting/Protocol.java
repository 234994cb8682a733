package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.SPI;
import cn.com.drabevia.asdk.common.lifecycle.ILifecycle;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.registry.Registry;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 协议
 */
@SPI(value = "abus")
public interface Protocol<CONTEXT extends IContext> extends ILifecycle {

    /**
     * Receives the protocol's URI together with the configuration center and the registry it will
     * work with.
     */
    void init(URI uri, ConfigurationCenter<?, ?> configurationCenter, Registry registry);

    /**
     * Protocol name; the SPI default for this interface is "abus".
     */
    String getName();

    /**
     * 缺省端口
     *
     * @return port
     */
    int getDefaultPort();

    /**
     * 暴露远程服务
     *
     * @param proxy
     * @param <T>
     * @return 提供者的invoker
     * @throws RuntimeException
     */
    <T> Invoker<T, CONTEXT> export(Invoker<T, CONTEXT> proxy) throws RuntimeException;

    /**
     * 取消本地暴露
     *
     * @param proxy
     * @throws RuntimeException
     */
    void unExport(Invoker<?, ?> proxy) throws RuntimeException;

    /**
     * 引用一个远程调用
     *
     * @param type
     * @param url
     * @param <T>
     * @return 消费者的invoker
     * @throws RuntimeException
     */
    <T> Invoker<T, CONTEXT> refer(Class<T> type, URI url) throws RuntimeException;

    /**
     * 取消引用一个远程调用
     *
     * @param proxy
     * @throws RuntimeException
     */
    void unRefer(Invoker<?, ?> proxy) throws RuntimeException;

    /**
     * 构建上下文
     *
     * @param meta      meta
     * @param invocaion invocaion
     * @param method    method
     * @param args      args
     * @return cxt
     */
    CONTEXT buildContext(Invoker<?, IContext> meta, Invocation invocaion, Method method, Object[] args);

    /**
     * 解释调用对象
     * @param invoker
     * @param proxy
     * @param method
     * @param attachments
     * @param parameters
     * @return Invocation
     */
    Invocation resolveInvocation(Invoker<?, IContext> invoker, Object proxy, Method method, Map<String, String> attachments, Object[] parameters);

    /**
     * 构建一个调用体
     *
     * @param service
     * @param version
     * @param scenario
     * @param scenarioVersion
     * @return invocaton
     */
    Invocation healthInvocation(String service, String version, String scenario, String scenarioVersion);

}
