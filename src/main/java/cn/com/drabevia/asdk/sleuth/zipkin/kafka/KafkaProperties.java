/*
 * Holds producer settings for a Kafka span sender. The broker list starts as one local broker and
 * can be replaced whole through the setter.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.kafka;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Kafka brokers spans are sent to.
 */
public class KafkaProperties {

    private final Producer producer = new Producer();

    public Producer getProducer() {
        return producer;
    }

    public static class Producer {

        /**
         * A mutable list, so callers may add brokers to the default.
         */
        private List<String> bootstrapServers = new ArrayList<>(Collections.singletonList("localhost:9092"));

        public List<String> getBootstrapServers() {
            return bootstrapServers;
        }

        public void setBootstrapServers(List<String> bootstrapServers) {
            this.bootstrapServers = bootstrapServers;
        }
    }
}
