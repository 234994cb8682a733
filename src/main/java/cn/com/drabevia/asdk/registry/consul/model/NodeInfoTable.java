/*
 * Maps each node's original, unencoded name to its NodeInfo in a ConcurrentHashMap. Put, lookup,
 * removal, size and entry iteration all pass straight through to that map.
 */
package cn.com.drabevia.asdk.registry.consul.model;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 维护的string是原始节点名称，即未编码
public final class NodeInfoTable {

    /**
     * Starts with capacity 8 and grows as needed; a put under a name that is already present
     * replaces the earlier NodeInfo.
     */
    private Map<String, NodeInfo> table = new ConcurrentHashMap<>(8);


    // 线程内调用
    public void put(String originNodeName, NodeInfo node) {
        table.put(originNodeName, node);
    }

    public Iterator<Map.Entry<String, NodeInfo>> iterator() {
        return table.entrySet().iterator();
    }

    public boolean containsKey(String originNodeName) {
        return table.containsKey(originNodeName);
    }

    public void remove(String originNodeName) {
        table.remove(originNodeName);
    }

    public NodeInfo get(String originNodeName) {
        return table.get(originNodeName);
    }

    public int size() {
        return table.size();
    }

    @Override
    public String toString() {
        // Uses the map's own formatting, for example {node-a={[ id : ... ]}}.
        return table.toString();
    }
}
