package cn.com.drabevia.asdk.core.remoting.loadbalance;

/**
 * 服务节点选取
 */
public interface ServiceInstanceChooser<T> {

    /**
     * 根据服务ID选择服务实例
     *
     * @param serviceId
     * @return 服务实例类型T
     */
    T choose(String serviceId);

    /**
     * 节点IP、服务地址拼接为thrift类型字符串
     *
     * @param serviceId
     * @return thrift 服务地址
     */
    String toString(String serviceId);

}
