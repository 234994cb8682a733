package cn.com.drabevia.asdk.remoting.protocol.invoker.provider;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DelegateInvoker;

/**
 * <p>RPC模式下的提供者代理，直接转发给本地注册的调用者，不订阅任何配置</p>
 *
 * @param <T>
 * @param <CONTEXT>
 */
class RpcProviderDelegate<T, CONTEXT extends DefaultContext> extends DelegateInvoker<T, CONTEXT> {

    private Protocol<CONTEXT> protocol;  

    /**
     * Nothing is subscribed here: every registration hook below is empty, so configuration changes
     * have no effect on a provider in this mode.
     */
    public RpcProviderDelegate(Protocol<CONTEXT> protocol, Invoker<T, CONTEXT> invoker,
            IDataManager _dataManager, DiscoveryClient _discoveryClient) {
        super(invoker, _dataManager, _discoveryClient);
        this.protocol = protocol;
    }

    /**
     * 业务调用，直接转发给被代理的调用者
     */
    @Override
    public final Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
        // Plain pass-through. No tracing, flow control or priority handling happens in this
        // delegate; tracing is done by the enclosing ProviderDelegate.
        Result result = invoker.invoke(invocation, ctx);
        return result;
    }

    @Override
    public Protocol<CONTEXT> protocol() {
        return protocol;
    }

    /**
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void registerSystem() throws RemotingException {

    }

    /**
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void registerGlobal() throws RemotingException { 
    }

    /**
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void registerService() throws RemotingException {
         
    }

    /**
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void registerScenarios() throws RemotingException {

    }

    /**
     * 初始化必要的Key
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void initializeKeys() throws RemotingException {

    }

}
