package cn.com.drabevia.asdk.sleuth.zipkin.rabbit;

/**
 * The RabbitMQ broker spans are sent to.
 */
public class RabbitProperties {

    private String host = "localhost";
    private int port = 5672;

    /**
     * The broker's address as "host:port".
     */
    public String determineAddresses() {
        return host + ":" + port;
    }
}
