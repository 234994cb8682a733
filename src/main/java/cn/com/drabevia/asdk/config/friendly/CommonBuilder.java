/*
 * Collects the settings that producer and consumer builders share into six config objects, each
 * created by its withX accessor on first use and reused afterwards. The fluent setters return the
 * concrete builder type R, so a chain can keep calling subclass methods. The protocol config is
 * the hub: when it is first created, it gets the bind flag from the subclass plus the application,
 * configuration, registry, sleuth and SSL objects, and subclasses pass it into what they build.
 */
package cn.com.drabevia.asdk.config.friendly;

import cn.com.drabevia.asdk.config.ApplicationConfig;
import cn.com.drabevia.asdk.config.ConfigurationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.config.SSLConfig;
import cn.com.drabevia.asdk.config.SleuthConfig;

import java.util.List;

/**
 * 生产者和消费者公共参数
 */
abstract class CommonBuilder<T, R extends CommonBuilder<T, R>> implements IBuilder<T> {

    /**
     * Each field stays null until its withX accessor first runs, and from then on that accessor
     * returns this one instance for the builder's lifetime.
     */
    private ApplicationConfig applicationConfig;
    private ProtocolConfig protocolConfig;
    private ConfigurationConfig configurationConfig;
    private RegistryConfig registryConfig;
    private SleuthConfig sleuthConfig;
    private SSLConfig sslConfig;

    /**
     * 服务名称
     *
     * @param name 服务名
     * @return Builder
     */
    @SuppressWarnings("unchecked")
    public R name(String name) {
        withApplication().setName(name);
        // The unchecked cast holds because each subclass declares itself as R, e.g. ServiceBuilder
        // extends CommonBuilder<ServiceConfig, ServiceBuilder>.
        return (R) this;
    }

    /**
     * 监听协议和地址端口,分为生产者和消费者。
     * 对于消费者：用于主动连接注册中心和远程调用对端地址。
     * 对于生产者：用于与中心通信和接受远程连接
     *
     * @param protocol 客户端或服务端监听协议
     * @param host     客户端或服务端监听地址
     * @param port     客户端或服务端监听端口
     * @return Builder
     */
    @SuppressWarnings("unchecked")
    public R protocol(String protocol, String host, int port) {
        // This goes through withProtocol, so the first call here also creates and wires the shared
        // configs, and a later call overwrites name, host and port on the same object.
        withProtocol().setName(protocol).setHost(host).setPort(port);
        return (R) this;
    }

    /**
     * 物理分组,设置在协议配置上
     *
     * @param physicalGroup 物理分组名
     * @return Builder
     */
    @SuppressWarnings("unchecked")
    public R physicalGroup(String physicalGroup) {
        // The value is stored on the protocol config, not on the builder; ServiceBuilder.build
        // reads it back from there and falls back to "*" when it is empty.
        withProtocol().setPhysicalGroup(physicalGroup);
        return (R) this;
    }

    /**
     * 服务分区
     *
     * @param zone 服务分区
     * @return Builder
     */
    @SuppressWarnings("unchecked")
    public R zone(String zone){
        withApplication().setZone(zone);
        return (R) this;
    }

    /**
     * 使用长连接
     *
     * @return Builder
     */
    @SuppressWarnings("unchecked")
    public R useLong() {
        // useLong and useShort write the same transport type field, so whichever is called last
        // wins.
        withProtocol().setTransportType("long");
        return (R) this;
    }

    /**
     * 使用短连接
     *
     * @return Builder
     */
    @SuppressWarnings("unchecked")
    public R useShort() {
        withProtocol().setTransportType("short");
        return (R) this;
    }

    /**
     * 本地配置获取地址
     *
     * @param name 地址类型名
     * @param host 地址
     * @param port 端口
     * @return Builder
     */
    @SuppressWarnings("unchecked")
    public R configuration(String name, String host, int port) {
        withConfiguration().setName(name).setAddress(host).setPort(port);
        return (R) this;
    }

    /**
     * 本地配置备用地址
     *
     * @param addresses 备用地址集合
     * @return Builder
     */
    @SuppressWarnings("unchecked")
    public R configurationBackAddresses(List<String> addresses) {
        withConfiguration().setBackAddress(addresses);
        return (R) this;
    }

    /**
     * 注册中心指定地址
     *
     * @param name 地址类型名
     * @param host 注册中心地址
     * @param port 注册中心端口
     * @return Builder
     */

    @SuppressWarnings("unchecked")
    public R registry(String name, String host, int port) {
        withRegistry().setName(name).setAddress(host).setPort(port);
        return (R) this;
    }

    /**
     * 注册中心备用地址
     *
     * @param addresses 备用注册中心的地址集合
     * @return Builder
     */
    @SuppressWarnings("unchecked")
    public R registryBackAddresses(List<String> addresses) {
        withRegistry().setBackAddress(addresses);
        return (R) this;
    }

    protected final ApplicationConfig withApplication() {
        if (applicationConfig != null) {
            return applicationConfig;
        }
        applicationConfig = new ApplicationConfig();
        return applicationConfig;
    }

    /**
     * The first call builds the protocol config and attaches the builder's shared configs,
     * creating any that do not exist yet; later calls return it unchanged, so the bind flag and
     * the attached objects are fixed at first use.
     */
    protected final ProtocolConfig withProtocol() {
        if (protocolConfig != null) {
            return protocolConfig;
        }

        protocolConfig = new ProtocolConfig();

        // 设置共用依赖
        protocolConfig.setBind(this.isBind());
        // These are the builder's own instances, so later calls such as name() or registry()
        // change the same objects that were handed to the protocol config here.
        protocolConfig.setConfiguration(this.withConfiguration());
        protocolConfig.setApplication(this.withApplication());
        protocolConfig.setRegistry(this.withRegistry());

        // 追踪树方面的配置
        protocolConfig.setSleuthConfig(this.withSleuth());

        // SSL 方面的配置
        protocolConfig.setSsl(this.withSsl());
        return protocolConfig;
    }

    protected final ConfigurationConfig withConfiguration() {
        if (configurationConfig != null) {
            return configurationConfig;
        }
        configurationConfig = new ConfigurationConfig();
        return configurationConfig;
    }

    protected final RegistryConfig withRegistry() {
        if (registryConfig != null) {
            return registryConfig;
        }
        registryConfig = new RegistryConfig();
        return registryConfig;
    }

    protected final SleuthConfig withSleuth() {
        if (sleuthConfig != null) {
            return sleuthConfig;
        }
        sleuthConfig = new SleuthConfig();
        return sleuthConfig;
    }

    protected final SSLConfig withSsl() {
        if (sslConfig != null) {
            return sslConfig;
        }
        sslConfig = new SSLConfig();
        return sslConfig;
    }

    /**
     * Decides the protocol config's bind flag; it is read once, when withProtocol first creates
     * that config.
     */
    protected abstract boolean isBind();


    /**
     * 应用配置
     *
     * @return ApplicationConfig
     */
    public ApplicationConfig applicationConfig() {
        // These public accessors return the same lazily created instances as the withX methods and
        // create them if absent.
        return withApplication();
    }

    /**
     * 协议配置
     *
     * @return ProtocolConfig
     */
    public ProtocolConfig protocolConfig() {
        return withProtocol();
    }

    /**
     * 本地配置拉取
     *
     * @return ConfigurationConfig
     */
    public ConfigurationConfig configurationConfig() {
        return withConfiguration();
    }

    /**
     * 注册中心配置
     *
     * @return RegistryConfig
     */
    public RegistryConfig registryConfig() {
        return withRegistry();
    }

    /**
     * 追踪树配置
     *
     * @return SleuthConfig
     */
    public SleuthConfig sleuthConfig() {
        return withSleuth();
    }

    /**
     * SSL配置
     *
     * @return SSLConfig
     */
    public SSLConfig sslConfig() {
        return withSsl();
    }
}
