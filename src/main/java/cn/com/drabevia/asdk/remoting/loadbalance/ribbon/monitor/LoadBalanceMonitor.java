/*
 * Exposes the load-balance statistics for one key, both as a monitor value and, through the MBean
 * interface, as a formatted state string. Each read asks the client afresh for that key's stats,
 * so the output reflects the client at call time. The tag set holds the key tag added in the
 * constructor.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.monitor;

import cn.com.drabevia.asdk.core.monitor.Monitor;
import cn.com.drabevia.asdk.core.monitor.tag.BasicTag;
import cn.com.drabevia.asdk.core.monitor.tag.Tag;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.InstanceStat;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.LoadBalanceStats;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LoadBalanceMonitor implements Monitor<LoadBalanceStats>, LoadBalanceMonitorMBean {
    private static final Tag registry = new BasicTag("monitor", "loadBalance");

    private Set<Tag> tags = new HashSet<>();
    private String state;

    private final String key;
    private final LoadBalanceClient<?, ?> client;

    public LoadBalanceMonitor(String key, LoadBalanceClient<?, ?> client) {
        this.key = key;
        this.client = client;
        tags.add(new BasicTag("key", key));
    }


    @Override
    public LoadBalanceStats getValue() {
        return client.getLoadBalanceStats(key);
    }

    @Override
    public Set<Tag> tags() {
        return tags;
    }

    @Override
    public String getState() {
        // Writes key:[ then one block per server and a closing bracket. For key orders with one
        // server h:80 the result is orders:[h:80 =
        // {totalRequests=5,failRequests=1,...,lastAccessedTimestamp=...,}, ]; each block keeps its
        // trailing comma, and an empty map gives orders:[].
        LoadBalanceStats loadBalanceStats = getValue();
        StringBuilder builder = new StringBuilder(100);
        //根据LoadBalanceStats 产生格式化输出的状态
        builder.append(key + ":[");
        Iterator<Map.Entry<String, InstanceStat>> iterator = loadBalanceStats.getServerStats().entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, InstanceStat> entry = iterator.next();
            final String server = entry.getKey();
            final InstanceStat state = entry.getValue();

            builder.append(server);
            builder.append(" = {");
            builder.append("totalRequests=").append(state.getTotalRequests()).append(",");
            builder.append("failRequests=").append(state.getFailureCount()).append(",");
            builder.append("fatalRate=").append(state.getFatalRate()).append(",");
            builder.append("responseTimeAvg=").append(state.getResponseTimeAvg()).append(",");

            builder.append("lastAccessedTimestamp=").append(state.getLastAccessedTimestamp()).append(",");
            builder.append("}");

            builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }
}
