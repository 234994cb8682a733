package cn.com.drabevia.asdk.sleuth.zipkin.sender;

import cn.com.drabevia.asdk.sleuth.zipkin.kafka.KafkaProperties;

import zipkin2.reporter.Sender;
import zipkin2.reporter.kafka.KafkaSender;

public class ZipkinKafkaSenderConfiguration {

	/**
	 * Sends spans to the topic on the producer's bootstrap servers.
	 */
	public Sender kafkaSender(KafkaProperties config, String topic) {
		return KafkaSender.newBuilder()
				.bootstrapServers(String.join(",", config.getProducer().getBootstrapServers()))
				.topic(topic).build();
	}
}
