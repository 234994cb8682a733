/*
 * Sends requests typed on standard input to one generic service and prints each reply. Five
 * arguments give a single host:port used for both the registry and the configuration center, plus
 * the service code, service version, scenario code and scenario version. The configs are wired
 * into the protocol before the reference is built. A read loop then splits the input into requests
 * at marker sequences until a stop marker or end of input destroys the protocol.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SingleTest {
    private static final String applicationName = "consumerDemo";

    public static void main(String[] args) throws IOException, LifecycleException {
        // Only the first five arguments are read; extra ones are ignored, and args[0] must be
        // host:port with a numeric port.
        if (args.length < 5) {
            throw new IllegalArgumentException("zkAddress:port servcie version scenario version");
        }
        String[] ads = args[0].split(":");
        if (ads.length != 2) {
            throw new IllegalArgumentException("zkAddress:port");
        }
        String addr = ads[0];
        int port = Integer.parseInt(ads[1]);

        String serviceCode = args[1];
        String serviceversion = args[2];
        String scenarioCode = args[3];
        String scenarioversion = args[4];

        System.out.println(String.format("中心地址:%s, 服务码:%s, 服务版本:%s, 场景码:%s, 场景版本:%s", args[0], serviceCode, serviceversion, scenarioCode, scenarioversion));

        ApplicationConfig application = new ApplicationConfig();
        RegistryConfig registry = new RegistryConfig();
        ProtocolConfig protocol = new ProtocolConfig();
        SleuthConfig sleuthConfig = new SleuthConfig();
        ConfigurationConfig configuration = new ConfigurationConfig();
        ReferenceConfig<?> reference = new ReferenceConfig<>();
        initApplicationConfig(application, applicationName);
        // The same address and port go to both configuration and registry, each named "zookeeper"
        // with check on.
        initConfigurationConfig(configuration, addr, port);
        initRegistryConfig(registry, addr, port);
        initSleuthConfig(sleuthConfig, null, null, false, false, true, false);
        initProtocolConfig(protocol, "127.0.0.1", 0, "*", "abus");

        protocol.setApplication(application).setRegistry(registry).setConfiguration(configuration).setSleuthConfig(sleuthConfig);

        // The reference uses version "1.0" and group "aesb", while the versions passed to $invoker
        // come from the arguments.
        reference.setVersion("1.0");
        reference.setInterface(GenericReference.class);
        reference.setServiceGroup("aesb");
        reference.setService(serviceCode);
        reference.setProtocol(protocol);
        reference.setLazy(true);

        GenericReference demoProxy = (GenericReference) reference.get();

        // Input framing: text up to "^^^" is sent as one request, and "^^$" or the end of input
        // destroys the protocol and leaves the loop.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "utf8"));
        StringBuilder builder = new StringBuilder(1024);
        char ch = (char) reader.read(), ch1, ch2;
        while (true) {
            // After a '^', the next two characters are always consumed as lookahead. When they do
            // not complete "^^^" or "^^$", all three are appended as they are and not scanned
            // again. For example, in "a^b^^^" the first '^' takes "b^" as lookahead, so the
            // remaining "^^" needs one more character to form a marker.
            if (ch == '^') {
                ch1 = (char) reader.read();
                ch2 = (char) reader.read();
                if (ch1 == '^') {
                    if (ch2 == '^') {
                        String json = builder.toString();
                        // The builder is replaced before the call, so a failed request is not sent
                        // again with the next one.
                        builder = new StringBuilder(1024);
                        System.out.println("send>>>>>>>>>>>>>>>>" + json);
                        List<Object> param = new ArrayList<>();
                        param.add(json);
                        try {
                            Object recv = demoProxy.$invoker(serviceCode, serviceversion, scenarioCode, scenarioversion, param);
                            // A null result makes toString throw inside the try, so it is printed
                            // as a stack trace like any call failure.
                            System.out.println("recv<<<<<<<<<<<<<<<<<<" + recv.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (ch2 == '$') {
                        protocol.destroy();
                        break;
                    } else {
                        builder.append('^').append(ch1).append(ch2);
                    }
                } else {
                    builder.append('^').append(ch1).append(ch2);
                }
            } else if (ch == (char) -1) {
                protocol.destroy();
                break;
            } else {
                builder.append(ch);
            }
            ch = (char) reader.read();
        }
    }

    public static void initApplicationConfig(ApplicationConfig application, String serviceName) {
        application.setName(serviceName).setEnvironment("true").setOwner("AGREE");
    }

    /**
     * Unlike LoopClientTest, the registry name is fixed to "zookeeper" rather than taken from the
     * arguments.
     */
    public static void initRegistryConfig(RegistryConfig registry, String zkIp, int zkPort) {
        registry.setAddress(zkIp).setPort(zkPort).setCheck(true).setName("zookeeper");
    }

    public static void initConfigurationConfig(ConfigurationConfig configuration, String zkIp, int zkPort) {
        configuration.setAddress(zkIp).setPort(zkPort).setCheck(true).setName("zookeeper");
    }

    public static void initSleuthConfig(SleuthConfig sleuthConfig, String addr, String port, boolean enabled,
                                        boolean traceId128, boolean supportsJoin, boolean report) {
        sleuthConfig.setIp(addr).setPort(port).setEnabled(enabled).setTraceId128(traceId128)
                .setSupportsJoin(supportsJoin).setReport(report).setSampler("always").setSpanlogger("logger");
    }

    public static void initProtocolConfig(ProtocolConfig protocol, String host, int port, String physicalGroup, String type) {
        if (!host.isEmpty()) protocol.setHost(host);
        if (port != 0) protocol.setPort(port);
        protocol.setBind(false).setName(type);
    }
}
