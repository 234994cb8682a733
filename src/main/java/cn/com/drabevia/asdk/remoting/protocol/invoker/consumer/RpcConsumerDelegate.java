/*
 * Balanced consumer delegate for RPC that passes the invoker, balance invoker, data manager,
 * discovery client and server transfer to BalancedConsumerDelegate. It also keeps its own typed
 * reference to the balance invoker.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalanceInvoker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerTransfer;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;

/**
 * RPC 消费者委托
 * <p>
 *
 */

public class RpcConsumerDelegate<T, CONTEXT extends DefaultContext,SERVER extends ServerInstance> extends BalancedConsumerDelegate<T, CONTEXT,SERVER> {

    /**
     * The same balance invoker that is passed to the superclass constructor.
     */
    private final BalanceInvoker<T,SERVER>              balanceInvoker;
    
    public RpcConsumerDelegate(Invoker<T, CONTEXT> invoker,BalanceInvoker<T,SERVER> balanceInvoker,
        IDataManager manager, DiscoveryClient discovery,IServerTransfer serverTransfer) {
        super(invoker,balanceInvoker, manager, discovery,serverTransfer);
        this.balanceInvoker=balanceInvoker;
    }

}
