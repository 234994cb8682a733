/*
 * Builds a ServiceConfig for a provider service by writing each setter's value straight into one
 * ServiceConfig created with the adapter and returned by target(). Almost every getter reads back
 * from that ServiceConfig, so values set here and changes made directly on the returned object are
 * seen alike. Version is the exception: it is stored both on the adapter and on the ServiceConfig,
 * and getVersion reads the adapter's copy. Because each call writes through at once, no call order
 * is needed, and a later call for the same property replaces the earlier value.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

import cn.com.drabevia.asdk.config.provider.ServiceConfig;

import java.util.List;

public class ServiceConfigAdapter implements Adapter<ServiceConfig> {

    private final ServiceConfig target = new ServiceConfig();

    private Integer timeout;

    private String version;

    private Integer minThread;

    private Integer maxThread;

    private Integer capacityTheard;

    private boolean executor;

    private Long keepalivetime;

    private List<ProtocolConfigAdapter> protocols;

    private String service;

    private boolean async;

    private boolean generic;

    private String physicalGroup;

    //服务校验方法
    private String health;
    private String healthVersion;

    private boolean dynamicService;

    private long healthLimit;      //服务最大响应时间
    /**
     * Timeout and the thread settings below keep no state on the adapter; getter and setter both
     * go to the ServiceConfig.
     */
    public Integer getTimeout() {
        return target.getTimeout();
    }

    public void setTimeout(Integer timeout) {
        target.setTimeout(timeout);
    }

    /**
     * Returns the copy held by the adapter, so a version changed on the ServiceConfig directly
     * through target() is not seen here.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
        target.setVersion(version);
    }

    public Integer getMinThread() {
        return target.getMinThread();
    }

    public void setMinThread(Integer minThread) {
        target.setMinThread(minThread);
    }

    public Integer getMaxThread() {
        return target.getMaxThread();
    }

    public void setMaxThread(Integer maxThread) {
        target.setMaxThread(maxThread);
    }

    public Integer getCapacityTheard() {
        return target.getCapacityTheard();
    }

    public void setCapacityTheard(Integer capacityTheard) {
        target.setCapacityTheard(capacityTheard);
    }

    public boolean isExecutor() {
        return target.isExecutor();
    }

    public void setExecutor(boolean executor) {
        target.setExecutor(executor);
    }

    public Long getKeepalivetime() {
        return target.getKeepalivetime();
    }

    public void setKeepalivetime(Long keepalivetime) {
        target.setKeepalivetime(keepalivetime);
    }

    /**
     * Unwraps the protocol adapter and passes the object its target() returns to the
     * ServiceConfig; a null argument fails with a NullPointerException before anything is set.
     */
    public void setProtocol(ProtocolConfigAdapter protocolConfigAdapter) {
        target.setProtocol(protocolConfigAdapter.target());
    }

    public String getService() {
        return target.getService();
    }

    public void setService(String service) {
        target.setService(service);
    }

    public boolean isAsync() {
        return target.isAsync();
    }

    public void setAsync(boolean async) {
        target.setAsync(async);
    }

    public String getPhysicalGroup() {
        return target.getPhysicalGroup();
    }

    public void setPhysicalGroup(String physicalGroup) {
        target.setPhysicalGroup(physicalGroup);
    }

    public String getHealth() {
        return target.getHealth();
    }

    public void setHealth(String health) {
        target.setHealth(health);
    }

    public String getHealthVersion() {
        return target.getHealthVersion();
    }

    public void setHealthVersion(String healthVersion) {
        target.setHealthVersion(healthVersion);
    }

    /**
     * Adds one key and value pair through the ServiceConfig; what happens to a repeated key is
     * decided there, not in this adapter.
     */
    public void addAppendParam(String key, String value){
        target.addAppendParam(key, value);
    }

    @Override
    public ServiceConfig target() {
        return target;
    }

    public boolean isDynamicService() {
        return target.isDynamicService();
    }

    public void setDynamicService(boolean dynamicService) {
        target.setDynamicService(dynamicService);
    }

    public void setHealthLimit(long healthLimit) {
        target.setHealthLimit(healthLimit);
    }

    public long getHealthLimit() {
        return target.getHealthLimit();
    }
}
