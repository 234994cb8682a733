/*
 * Drives a throughput test against one generic service: it reads the registry address, an optional
 * configuration-center address and a loop count from the command line, then builds the
 * application, registry, sleuth, protocol and reference configs. It then calls the service in a
 * loop and prints a rate line for each block of 1000 calls. The protocol must be fully wired with
 * application, registry, sleuth and, if given, configuration before reference.get() is called, and
 * protocol.destroy() ends the run.
 */
package client;

import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.config.ApplicationConfig;
import cn.com.drabevia.asdk.config.ConfigurationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.config.SleuthConfig;
import cn.com.drabevia.asdk.config.consumer.ReferenceConfig;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoopClientTest {
    private static final String applicationName = "consumerDemo";

    public static void main(String[] args) throws IOException, LifecycleException {
        // Only args[0] is required; args[1] is configurationIp:configurationPort or none:anything,
        // and args[2] replaces the default of 10000 calls.
        if (args.length < 1) {
            throw new IllegalArgumentException("registryType:registryIp:registryPort [configurationIp:configurationPort] [loop,default[10000]");
        }
        // args[0] must split into exactly three parts, e.g. "type:host:2181" gives type, address
        // and port; a non-numeric port makes parseInt throw NumberFormatException.
        String[] ads = args[0].split(":");
        if (ads.length != 3) {
            throw new IllegalArgumentException("registryType:registryIp:registryPort");
        }
        String registryType = ads[0];
        String addr = ads[1];
        int port = Integer.parseInt(ads[2]);

        // Service and scenario codes and versions are fixed here, unlike SingleTest, which takes
        // them from its arguments.
        String serviceCode = "M0001";
        String serviceversion = "1.0.0";
        String scenarioCode = "T0001";
        String scenarioversion = "1.0.0";

        System.out.println(String.format("中心地址:%s, 服务码:%s, 服务版本:%s, 场景码:%s, 场景版本:%s", args[0], serviceCode, serviceversion, scenarioCode, scenarioversion));

        ApplicationConfig application = new ApplicationConfig();
        RegistryConfig registry = new RegistryConfig();
        ProtocolConfig protocol = new ProtocolConfig();
        SleuthConfig sleuthConfig = new SleuthConfig();
        ConfigurationConfig configuration = new ConfigurationConfig();
        ReferenceConfig<?> reference = new ReferenceConfig<>();
        initApplicationConfig(application, applicationName);

        // The configuration center is optional: when the first part of args[1] is "none" (any
        // case, spaces trimmed), the protocol gets no configuration, but the port part must still
        // be present to pass the two-part check.
        if (args.length > 1) {
            String[] cds = args[1].split(":");
            if (cds.length != 2) {
                throw new IllegalArgumentException("configurationIp:configurationPort");
            }
            if (!cds[0].trim().equalsIgnoreCase("none")) {
                initConfigurationConfig(configuration, cds[0].trim(), Integer.parseInt(cds[1].trim()));
                protocol.setConfiguration(configuration);
            }
        }

        initRegistryConfig(registry, addr, port, registryType);
        // Tracing gets no address, is disabled and does not report; only supportsJoin is switched
        // on.
        initSleuthConfig(sleuthConfig, null, null, false, false, true, false);
        // Port 0 leaves the protocol's port untouched, and bind is turned off for this client.
        initProtocolConfig(protocol, "127.0.0.1", 0, "*", "abus");

        protocol.setApplication(application).setRegistry(registry).setSleuthConfig(sleuthConfig);

        reference.setVersion("1.0.0");
        reference.setInterface(GenericReference.class);
        reference.setServiceGroup("test");
        reference.setService(serviceCode);
        reference.setProtocol(protocol);
        reference.setLazy(true);
        // Synchronous calls mean each $invoker returns or throws before the counters below are
        // updated.
        reference.setAsync(false);

        GenericReference demoProxy = (GenericReference) reference.get();
        int loops = 10000;
        if (args.length > 2) {
            loops = Integer.parseInt(args[2].trim());
        }
        // startTS is taken after the proxy is built, so setup time is not part of the first rate.
        long startTS = System.currentTimeMillis();
        List<Object> parameters = new ArrayList<>(2);
        parameters.add("hahahahahhahaha");
        parameters.add("loopTest");

        int success = 0, failed = 0;
        // Any Throwable from a call is printed and counted as a failure, so the loop always runs
        // the full count.
        for (int i = 0; i < loops; i++) {
            try {
                demoProxy.$invoker(serviceCode, scenarioversion, scenarioCode, scenarioversion, parameters);
                success++;
            } catch (Throwable e) {
                e.printStackTrace();
                failed++;
            }
            // Reports after every 1000th call (i = 999, 1999 and so on). The counters and start time reset after each
            // report, so each line covers only the calls since the previous one. Rate is 1000
            // divided by elapsed seconds, e.g. 1000 calls in 2500 ms prints 400.
            if ((i + 1) % 1000 == 0) {
                long now = System.currentTimeMillis();
                System.out.println(String.format("平均速率：%s 次/秒；成功次数：%s；失败次数：%s", 1000D / (((double) (now - startTS) + 0D) / 1000D), success, failed));
                startTS = now;
                success = 0;
                failed = 0;
            }
        }
        // The tail report uses the real remainder as the call count: loops 2500 leaves 500 calls
        // after the second report, and 500 calls in 1250 ms prints 400. An elapsed time of 0 ms
        // gives Infinity from the double division.
        if (loops % 1000 != 0) {
            int remain = loops % 1000;
            long now = System.currentTimeMillis();
            System.out.println(String.format("平均速率：%s 次/秒；成功次数：%s；失败次数：%s", remain / (((double) (now - startTS) + 0D) / 1000D), success, failed));
            startTS = now;
        }

        // Reached only when nothing above threw, such as a bad argument or a failing
        // reference.get().
        protocol.destroy();
    }

    /**
     * The environment is set to the string "true" and the owner to a fixed literal; only the name
     * comes from the caller.
     */
    public static void initApplicationConfig(ApplicationConfig application, String serviceName) {
        application.setName(serviceName).setEnvironment("true").setOwner("AGREE");
    }

    /**
     * The registry type parsed from args[0] becomes the config name, with check enabled.
     */
    public static void initRegistryConfig(RegistryConfig registry, String zkIp, int zkPort, String type) {
        registry.setAddress(zkIp).setPort(zkPort).setCheck(true).setName(type);
    }

    /**
     * The configuration center is always named "zookeeper" here, whatever the registry type is.
     */
    public static void initConfigurationConfig(ConfigurationConfig configuration, String zkIp, int zkPort) {
        configuration.setAddress(zkIp).setPort(zkPort).setCheck(true).setName("zookeeper");
    }

    public static void initSleuthConfig(SleuthConfig sleuthConfig, String addr, String port, boolean enabled,
                                        boolean traceId128, boolean supportsJoin, boolean report) {
        sleuthConfig.setIp(addr).setPort(port).setEnabled(enabled).setTraceId128(traceId128)
                .setSupportsJoin(supportsJoin).setReport(report).setSampler("always").setSpanlogger("logger");
    }

    /**
     * An empty host or port 0 means the protocol keeps its own value; bind and name are set in
     * every case.
     */
    public static void initProtocolConfig(ProtocolConfig protocol, String host, int port, String physicalGroup, String type) {
        if (!host.isEmpty()) protocol.setHost(host);
        if (port != 0) protocol.setPort(port);
        protocol.setBind(false).setName(type);
    }
}
