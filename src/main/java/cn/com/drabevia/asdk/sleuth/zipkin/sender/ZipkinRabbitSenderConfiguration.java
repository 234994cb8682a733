/*
 * Builds a RabbitMQ-backed zipkin2 Sender from the connection factory, the given queue name and
 * the addresses that RabbitProperties determines. The queue name is also stored in a field, which
 * each call overwrites.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.sender;

import cn.com.drabevia.asdk.sleuth.zipkin.rabbit.RabbitProperties;

import com.rabbitmq.client.ConnectionFactory;

import zipkin2.reporter.Sender;
import zipkin2.reporter.amqp.RabbitMQSender;

public class ZipkinRabbitSenderConfiguration {
	
	private String queue;

	public Sender rabbitSender(ConnectionFactory connectionFactory, RabbitProperties config, String queue) {
		this.queue = queue;
		return RabbitMQSender.newBuilder().connectionFactory(connectionFactory).queue(this.queue)
				.addresses(config.determineAddresses()).build();
	}
}
