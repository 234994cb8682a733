package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;

/**
 * 后端服务容错机制：心跳检测器,{@link cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalanceChecker}
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalanceChecker
 *
 */
public interface IChecker {

    /**
     * 检测后端服务存活
     *
     * @param serviceId
     *            服务ID
     * @param version
     *            服务版本
     * @param group
     *            服务分组
     * @param timeout
     *            超时时间
     * @param request
     *            远程调用传递参数
     * @param context
     *            rpc上下文
     */
    void check(String serviceId, String version, String group, String timeout, Invocation request, IContext context)
            throws RemotingException;
}
