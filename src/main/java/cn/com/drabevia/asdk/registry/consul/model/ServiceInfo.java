/*
 * Pairs a service id with the index currently watched for it. Both setters return the same
 * instance, and currentIndex reads 0 until it is set.
 */
package cn.com.drabevia.asdk.registry.consul.model;

/**
 * 存储一个服务id下的一些信息
 */
public final class ServiceInfo {

    // 服务id
    private String id;

    // 当前监听的下标
    private int    currentIndex;

    public int getCurrentIndex() {
        return currentIndex;
    }

    public ServiceInfo setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    public ServiceInfo setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }
}
