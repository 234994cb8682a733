/*
 * Decorator around another instance filter. The server list passes through doFilterBefore, then
 * the wrapped filter, then doFilterAfter. Both hooks return their input unchanged by default, so a
 * subclass overrides only the stage it needs.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.core.remoting.loadbalance.InstancesFilter;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;

import java.util.List;

/**
 * 过滤器装饰接口
 **/
public abstract class DelegateFilter<T extends ServerInstance> implements InstancesFilter<T> {
    private final InstancesFilter<T> delegate;

    protected DelegateFilter(InstancesFilter<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<T> getFilteredListOfServers(List<T> servers) {
        List<T> ss = doFilterBefore(servers);

        ss = delegate.getFilteredListOfServers(ss);

        ss = doFilterAfter(ss);
        return ss;
    }

    protected List<T> doFilterAfter(List<T> servers) {
        return servers;
    }

    protected List<T> doFilterBefore(List<T> servers) {
        return servers;
    }

}
