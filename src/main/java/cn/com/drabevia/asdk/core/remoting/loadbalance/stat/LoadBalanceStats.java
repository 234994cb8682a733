/*
 * Keeps per-server request statistics for load balancing, keyed by each ServerInstance's global
 * descriptor string. A Guava loading cache creates an InstanceStat on first lookup and drops it
 * after 30 minutes without access, so updateServerList and addServer only pre-create entries.
 * Callers either pass a ServerInstance to the increment and decrement methods, which look the stat
 * up each time, or fetch the InstanceStat once and pass it to openConnection and
 * noteRequestCompletion, which must be paired for the active count to return to where it started.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance.stat;

import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * 负载均衡状态统计
 * 按服务实例（物理机）[如 IP:PORT]
 */
public class LoadBalanceStats {
    private String name;

    /**
     * Every read through get resets the 30-minute clock; once a server's entry expires, its
     * counters are lost and the next lookup starts a fresh InstanceStat.
     */
    private final LoadingCache<String, InstanceStat> serverStatsCache = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<String, InstanceStat>() {
                        public InstanceStat load(String server) {
                            return createServerStats(server);
                        }
                    });

    private InstanceStat createServerStats(String server) {
        InstanceStat ss = new InstanceStat(server);
        return ss;
    }

    public String getName() {
        return name;
    }

    public void updateServerList(List<ServerInstance> servers) {
        for (ServerInstance s : servers) {
            addServer(s);
        }
    }

    public void addServer(ServerInstance server) {
        try {
            serverStatsCache.get(server.getGlobalDesc());
        } catch (ExecutionException e) {
            InstanceStat stats = createServerStats(server.getGlobalDesc());
            serverStatsCache.asMap().putIfAbsent(server.getGlobalDesc(), stats);
        }
    }

    private InstanceStat getServerStats(ServerInstance server) {
        try {
            return serverStatsCache.get(server.getGlobalDesc());
        } catch (ExecutionException e) {
            InstanceStat stats = createServerStats(server.getGlobalDesc());
            serverStatsCache.asMap().putIfAbsent(server.getGlobalDesc(), stats);
            // Reading back from the map returns whichever instance won a race, so concurrent
            // callers update the same counters.
            return serverStatsCache.asMap().get(server.getGlobalDesc());
        }
    }

    public void incrementActiveRequestsCount(ServerInstance server) {
        InstanceStat ss = getServerStats(server);
        ss.incrementActiveRequestsCount();
    }


    public void decrementActiveRequestsCount(ServerInstance server) {
        InstanceStat ss = getServerStats(server);
        ss.decrementActiveRequestsCount();
    }

    public InstanceStat getSingleServerStat(ServerInstance server) {
        return getServerStats(server);
    }

    /**
     * Returns the cache's live map view, not a copy: entries appear and expire under the caller,
     * and writes to it go into the cache.
     */
    public Map<String, InstanceStat> getServerStats() {
        return serverStatsCache.asMap();
    }

    public void openConnection(InstanceStat stat) {
        if (stat != null) {
            stat.incrementActiveRequestsCount();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Ends a request begun with openConnection by dropping the active count, counting the request,
     * recording its duration and, when exception is non-null, a failure; entity is not read and a
     * null stat does nothing.
     */
    public void noteRequestCompletion(InstanceStat stat, Object entity,
                                             Throwable exception, long duration) {
        if (stat != null) {
            stat.decrementActiveRequestsCount();
            stat.incrementNumRequests();
            stat.noteResponseTime(duration);
            if (exception != null) {
                stat.addToFailureCount();
            }
        }
    }

    @Override
    public String toString() {
        return "LoadBalanceStats{" +
                "name='" + name + '\'' +
                ", Servers=" + serverStatsCache.asMap().toString() +
                '}';
    }
}
