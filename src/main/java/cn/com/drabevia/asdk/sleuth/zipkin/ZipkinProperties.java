package cn.com.drabevia.asdk.sleuth.zipkin;

import zipkin2.codec.SpanBytesEncoder;

/**
 * Where spans are reported and how this service is named in them.
 */
public class ZipkinProperties {

    /**
     * The Zipkin server's address; spans are posted to its "api/v2/spans".
     */
    private String baseUrl = "http://localhost:9411/";

    /**
     * Seconds a report waits for more spans before it is sent.
     */
    private int messageTimeout = 1;

    private SpanBytesEncoder encoder = SpanBytesEncoder.JSON_V2;

    private final Service service = new Service();

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getMessageTimeout() {
        return messageTimeout;
    }

    public SpanBytesEncoder getEncoder() {
        return encoder;
    }

    public Service getService() {
        return service;
    }

    /**
     * The local endpoint of the reported spans.
     */
    public static class Service {
        private String name;
        private String ip;
        private int port;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }
}
