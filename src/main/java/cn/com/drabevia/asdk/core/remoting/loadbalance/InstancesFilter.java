package cn.com.drabevia.asdk.core.remoting.loadbalance;

import java.util.List;

/**
 * 后端节点服务过滤{@link StickyPreferenceFilter } {@link VersionPreferenceFilter}
 */
public interface InstancesFilter<T extends ServerInstance> {
    /**
     * Get the collection of eligible servers after applying the predicate
     * criteria
     *
     * @param servers
     *            - Current list of servers to which the predicate should be
     *            applied
     * @return filtered list of ALB servers
     */
    List<T> getFilteredListOfServers(final List<T> servers);
}
