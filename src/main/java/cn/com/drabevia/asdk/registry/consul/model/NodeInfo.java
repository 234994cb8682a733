/*
 * Holds one registry node's id, name, datacenter, host and port, plus an index number that callers
 * set from a query response. Every setter returns the same instance, so a node can be filled in
 * one chained expression such as new NodeInfo().setId(id).setHost(host).setPort(port).
 */
package cn.com.drabevia.asdk.registry.consul.model;

public final class NodeInfo {

    // 注册中心节点id
    private String id;
    // 注册中心节点名称
    private String name;
    // 注册中心数据中心key
    private String datacenter;
    // 注册中心节点所在服务器地址
    private String host;
    // 注册中心节点的端口
    private int    port;

    // 通过查询callback得到的数据，这个数字便位于其header中。
    private int index;

    public int getIndex() {
        return index;
    }

    /**
     * Stores whatever index the caller supplies; the value starts at 0 until this is called.
     */
    public NodeInfo setIndex(int index) {
        this.index = index;
        return this;
    }

    public NodeInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public String getId() {
        return id;
    }

    public NodeInfo setDatacenter(String datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public NodeInfo setId(String id) {
        this.id = id;
        return this;
    }

    public int getPort() {
        return port;
    }

    public NodeInfo setName(String name) {
        this.name = name;
        return this;
    }

    public NodeInfo setPort(int port) {
        this.port = port;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder
                .append("{[ id : ").append(id).append(" ]")
                .append("[ name : ").append(name).append(" ]")
                .append("[ datacenter : ").append(datacenter).append(" ]")
                .append("[ host : ").append(host).append(" ]")
                .append("[ port : ").append(port).append(" ]")
                .append("[ index : ").append(index).append(" ]}");

        return builder.toString();
    }
}
