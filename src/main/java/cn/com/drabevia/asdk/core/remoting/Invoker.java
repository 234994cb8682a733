package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;

/**
 * 可执行体
 */
public interface Invoker<T, CONTEXT extends IContext> {

    /**
     * 返回接口
     *
     * @return class
     */
    Class<T> getInterface();

    /**
     * Lists all interfaces, alongside the single one from getInterface.
     */
    Class<T>[] getInterfaces();

    /**
     * 获取代理对象
     *
     * @return target
     */
    Object getTarget();

    /**
     * 调用
     *
     * @param invocation 远程调用对象
     * @param ctx        上下文
     * @return 结果
     * @throws RemotingException
     */
    Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException;

    URI getURI();

    /**
     * 是否可用
     *
     * @return is available
     */
    boolean isAvailable();

    /**
     * 消毁
     */
    void destroy();

    /**
     * Data manager tied to this invoker.
     */
    IDataManager getDataManager();

    Protocol<CONTEXT> protocol();

    /**
     * Input and output shut down separately; isInputShutdown and isOutputShutdown report each
     * side.
     */
    void shutdownInput();

    void shutdownOutput();

    boolean isInputShutdown();

    boolean isOutputShutdown();

}
