/*
 * Narrows server instances to one physical group after the delegate filter's own stage. The group
 * is parsed once, at construction, from the service identifier. When there is no group, or the
 * group is blank or "*", filtering falls back to the parent's doFilterAfter.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.loadbalance.InstancesFilter;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;

import java.util.ArrayList;
import java.util.List;

public class PhysicalGroupFilter extends DelegateFilter<ServerInstance>{

    private String group;
    private final String serviceId;

    public PhysicalGroupFilter(InstancesFilter<ServerInstance> delegate,String serviceId) {
        super(delegate);
        this.serviceId = serviceId;
        // 初始化附加内容
        this.group = initGroup(serviceId);
    }

    /**
     * The identifier needs at least five segments. A five-segment identifier gives its fifth
     * segment as the group, and four or fewer give null, which disables group filtering.
     */
    private String initGroup(String serviceId){
        String[] ids = Identifys.fromIdentify(serviceId);
        if(ids.length <= 4){
            return null;
        }
        return ids[4];
    }

    /**
     * 进一步按组号过滤
     */
    @Override
    protected List<ServerInstance> doFilterAfter(List<ServerInstance> servers){
        // The null check comes first, so the blank and "*" tests never see a null group.
        if(group == null || StringUtils.isBlank(group) || "*".equals(group)){
            return super.doFilterAfter(servers);
        }
        // Keeps only instances whose physical group contains the configured group. If none match,
        // the result is an empty list, not the unfiltered input.
        ArrayList<ServerInstance> rets = new ArrayList<>(servers.size());
        for (ServerInstance instance : servers){
            if(instance.uri().getPhysicalGroup().contains(group)){
                rets.add(instance);
            }
        }
        return rets;
    }

}
