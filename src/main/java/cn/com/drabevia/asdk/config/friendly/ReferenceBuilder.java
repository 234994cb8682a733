package cn.com.drabevia.asdk.config.friendly;

import cn.com.drabevia.asdk.config.ProxyRegistrySSLConfig;
import cn.com.drabevia.asdk.config.consumer.BalanceConfig;
import cn.com.drabevia.asdk.config.consumer.ReferenceConfig;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

/**
 * 消费者配置声明类
 * 1. 生产配置{@link #build()}
 */
public class ReferenceBuilder<T> extends CommonBuilder<ReferenceConfig<T>, ReferenceBuilder<T>> {
    private String service;
    private String version;
    private boolean async;
    /**
     * Consumers load lazily unless lazy(false) is called. async defaults to false.
     */
    private boolean lazy = true;
    private Class<?> interfaceCls;
    private BalanceConfig balanceConfig;
    private ProxyRegistrySSLConfig proxyRegistrySSLConfig;

    @Override
    public ReferenceConfig<T> build() {
        // A new ReferenceConfig is made on each build(), but it is given this builder's cached
        // protocol, balance and proxy SSL configs. Those configs are created with defaults if they
        // were never set.
        ReferenceConfig<T> referenceConfig = new ReferenceConfig<>();
        referenceConfig.setService(service);
        referenceConfig.setVersion(version);
        referenceConfig.setAsync(async);
        referenceConfig.setLazy(lazy);
        // Consumers always use the service group "*".
        referenceConfig.setServiceGroup("*");
        referenceConfig.setInterface(interfaceCls);
        referenceConfig.setProtocol(this.withProtocol());
        referenceConfig.setBalance(this.withBalance());

        // 代理注册中心 SSL 配置
        referenceConfig.setProxyRegistrySSLConfig(this.withProxyRegistrySSLConfig());

        return referenceConfig;
    }

    @Override
    protected boolean isBind() {
        return false;
    }

    /**
     * 消费端服务唯一标识，与生产者一致
     *
     * @param service consumer
     * @param version consumer
     * @return Reference Builder
     */
    public ReferenceBuilder<T> service(String service, String version) {
        this.service = service;
        this.version = version;
        return this;
    }

    /**
     * 异步服务
     *
     * @param async boolean
     * @return Reference Builder
     */
    public ReferenceBuilder<T> async(boolean async) {
        this.async = async;
        return this;
    }

    /**
     * 懒加载服务
     *
     * @param lazy boolean
     * @return Reference Builder
     */
    public ReferenceBuilder<T> lazy(boolean lazy) {
        this.lazy = lazy;
        return this;
    }

    /**
     * 普通服务接口
     *
     * @param interfaceCls class of reference
     * @return Reference Builder
     */
    public ReferenceBuilder<T> normalInterface(Class<?> interfaceCls) {
        // normalInterface and genericInterface set the same field, so the last one called wins.
        this.interfaceCls = interfaceCls;
        return this;
    }

    /**
     * 泛化服务接口
     *
     * @return Reference Builder
     */
    public ReferenceBuilder<T> genericInterface() {
        this.interfaceCls = GenericReference.class;
        return this;
    }

    /**
     * 负载均衡配置失败快速切换
     *
     * @return Reference Builder
     */
    public ReferenceBuilder<T> useFailfast() {
        // useFailfast and useRibbon set the same retry type, so the last one called wins.
        this.withBalance().setRetryType("failfast");
        return this;
    }

    /**
     * 负载均衡配置 ribbon 重试
     *
     * @return Reference Builder
     */
    public ReferenceBuilder<T> useRibbon() {
        this.withBalance().setRetryType("ribbon");
        return this;
    }

    /**
     * 不使用重试等待
     *
     * @return Reference Builder
     */
    public ReferenceBuilder<T> useNoneBackoff() {
        this.withBalance().setBackoffType("none");
        return this;
    }

    /**
     * 重试等待时长固定
     *
     * @param delay 等待时长
     * @return Reference Builder
     */
    public ReferenceBuilder<T> useFixedBackoff(int delay) {
        // This changes only the backoff type and period. Min and max periods from an earlier
        // useRandomBackoff call stay on the config.
        this.withBalance()
                .setBackoffType("fixed")
                .setPeriod(delay);
        return this;
    }

    /**
     * 区间随机重试等待时长
     *
     * @param min 最小等待时长
     * @param max 最大等待时长
     * @return Reference Builder
     */
    public ReferenceBuilder<T> useRandomBackoff(int min, int max) {
        // This does not clear a period set by an earlier useFixedBackoff call.
        this.withBalance()
                .setBackoffType("random")
                .setMinPeriod(min)
                .setMaxPeriod(max);
        return this;
    }

    /**
     * 是否启用代理注册中心 SSL 配置
     *
     * @param isUsable boolean
     * @return Reference Builder
     */
    public ReferenceBuilder<T> useProxyRegistrySSL(boolean isUsable) {
        this.withProxyRegistrySSLConfig().setUsable(isUsable);
        return this;
    }

    /**
     * 负载均衡配置重试次数
     *
     * @param same int
     * @param next int
     * @return Reference Builder
     * @see BalanceConfig#setMaxAutoRetries(int)
     * @see BalanceConfig#setMaxAutoRetriesNextServer(int)
     */
    public ReferenceBuilder<T> retry(int same, int next) {
        // same is the number of retries on the same server. next is the number of switches to
        // another server.
        this.withBalance()
                .setMaxAutoRetries(same)
                .setMaxAutoRetriesNextServer(next);
        return this;
    }

    private BalanceConfig withBalance() {
        if (balanceConfig != null) {
            return balanceConfig;
        }
        balanceConfig = new BalanceConfig();
        return balanceConfig;
    }

    /**
     * 负载均衡配置,{@link ReferenceBuilder#retry(int, int)}可以配置重试次数
     *
     * @return BalanceConfig
     */
    public BalanceConfig balanceConfig() {
        return withBalance();
    }

    /**
     * 代理注册中心 SSL 配置，与{@link ReferenceBuilder#withProxyRegistrySSLConfig()}没有区别
     *
     * @return ProxyRegistrySSLConfig
     */
    public ProxyRegistrySSLConfig proxyRegistrySSLConfig() {
        return withProxyRegistrySSLConfig();
    }

    /**
     * Public and the same as proxyRegistrySSLConfig(). It creates the config on first call.
     */
    public ProxyRegistrySSLConfig withProxyRegistrySSLConfig() {
        if (proxyRegistrySSLConfig != null) {
            return proxyRegistrySSLConfig;
        }
        proxyRegistrySSLConfig = new ProxyRegistrySSLConfig();
        return proxyRegistrySSLConfig;
    }
}
