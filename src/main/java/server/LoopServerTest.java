/*
 * Command-line launcher that exports DefaultGenericService as service M0001 version 1.0.0. It
 * parses a registry address, a bind address and an optional configuration address from the
 * arguments. Static init helpers then fill the configs, which are linked onto the protocol and
 * handed to the service. After export, the main thread waits on stdin and then destroys the
 * protocol.
 */
package server;

import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.config.ApplicationConfig;
import cn.com.drabevia.asdk.config.ConfigurationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.config.SleuthConfig;
import cn.com.drabevia.asdk.config.consumer.ReferenceConfig;
import cn.com.drabevia.asdk.config.provider.ServiceConfig;
import cn.com.drabevia.asdk.remoting.service.GenericService;

import java.io.IOException;

public class LoopServerTest {

    private static final String applicationName = "providerDemo";

    public static void main(String[] args) throws IOException, LifecycleException {
        /*
         * 第一个参数表示 注册中心  类型:IP:port
         * 第二个参数表示服务提供者绑定 IP:port
         * */
        if (args.length < 2) {
            throw new IllegalArgumentException("registryType:registryIp:registryPort ip:port  [configurationIp:configurationPort]");
        }
        String[] ads = args[0].split(":");
        if (ads.length != 3) {
            throw new IllegalArgumentException("registryType:registryIp:registryPort");
        }
        String registryType = ads[0];
        String addr = ads[1];
        // A non-numeric port surfaces as NumberFormatException rather than as the usage message.
        int port = Integer.parseInt(ads[2]);

        String[] ips = args[1].split(":");
        if (ips.length != 2) {
            throw new IllegalArgumentException("ip:port");
        }
        String ip = ips[0].trim();
        int bindPort = Integer.parseInt(ips[1].trim());

        String serviceCode = "M0001";
        String serviceversion = "1.0.0";
        String scenarioCode = "T0001";
        String scenarioversion = "1.0.0";

        System.out.println(String.format("中心地址:%s,监听地址:%s, 服务码:%s, 服务版本:%s, 场景码:%s, 场景版本:%s", args[0], args[1], serviceCode, serviceversion, scenarioCode, scenarioversion));

        ApplicationConfig application = new ApplicationConfig();
        RegistryConfig registry = new RegistryConfig();
        ProtocolConfig protocol = new ProtocolConfig();
        SleuthConfig sleuthConfig = new SleuthConfig();
        ConfigurationConfig configuration = new ConfigurationConfig();
        ReferenceConfig<GenericService> reference = new ReferenceConfig<GenericService>();

        // The configuration address is optional, and the protocol receives a configuration config
        // only when a third argument is present.
        if (args.length > 2) {
            String[] cds = args[2].split(":");
            if (cds.length != 2) {
                throw new IllegalArgumentException("configurationIp:configurationPort");
            }
            initConfigurationConfig(configuration, cds[0].trim(), Integer.parseInt(cds[1].trim()));
            protocol.setConfiguration(configuration);
        }

        ServiceConfig service = new ServiceConfig();

        initApplicationConfig(application, applicationName);
        initRegistryConfig(registry, addr, port, registryType);
        // The positional flags mean tracing disabled, 128-bit trace ids off, join support on and
        // reporting off, with no tracing address or port.
        initSleuthConfig(sleuthConfig, null, null, false, false, true, false);
        initProtocolConfig(protocol, ip, bindPort, "*", "abus");

        protocol.setApplication(application).setBind(true).setRegistry(registry).setSleuthConfig(sleuthConfig);
        service.setVersion(serviceversion);
        service.setScenarios(new DefaultGenericService());
        service.setService(serviceCode);
        service.setProtocol(protocol);
        service.setAsync(false);
        service.setPhysicalGroup("*");

        service.export();
        System.out.println("启动完成");
        // System.in.read blocks until one byte arrives or the stream ends, so the provider serves
        // until Enter is pressed or stdin closes.
        System.in.read();
        protocol.destroy();
    }

    public static void initApplicationConfig(ApplicationConfig application, String serviceName) {
        application.setName(serviceName).setEnvironment("true").setOwner("ACME");
    }

    public static void initRegistryConfig(RegistryConfig registry, String zkIp, int zkPort, String type) {
        // The registry type from the first argument becomes the registry name, and check is
        // switched on.
        registry.setAddress(zkIp).setPort(zkPort).setCheck(true).setName(type);
    }

    public static void initConfigurationConfig(ConfigurationConfig configuration, String zkIp, int zkPort) {
        // The name is always zookeeper, whatever address is passed.
        configuration.setAddress(zkIp).setPort(zkPort).setCheck(true).setName("zookeeper");
    }

    public static void initSleuthConfig(SleuthConfig sleuthConfig, String addr, String port, boolean enabled, boolean traceId128,
                                        boolean supportsJoin, boolean report) {
        // The sampler and span logger are fixed to always and logger, whatever the flags are.
        sleuthConfig.setIp(addr).setPort(port).setEnabled(enabled).setTraceId128(traceId128).setSupportsJoin(supportsJoin)
                .setReport(report).setSampler("always").setSpanlogger("logger");
    }

    public static void initProtocolConfig(ProtocolConfig protocol, String host, int port, String physicalGroup, String type) {
        // An empty host or a port of 0 leaves the protocol's existing values untouched; a null
        // host would throw NullPointerException here.
        if (!host.isEmpty()) {
            protocol.setHost(host);
        }
        if (port != 0) {
            protocol.setPort(port);
        }
        protocol.setBind(true).setName(type);
    }
}
