/*
 * Publishes monitor records to a Kafka topic. The producer is built lazily on the first send, from
 * the Base64-encoded kafkasettings parameter decoded into properties. Each Map record is then
 * wrapped under one key, serialized to JSON and sent asynchronously. Send failures are reported
 * through a shared logging callback.
 */
package cn.com.drabevia.asdk.monitor.aim;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.spring.util.Base64Utils;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.aim.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * 基于Kafka 消息推送
 *
 */
public class EsbKafkaMonitor implements Monitor {

	private static final Logger logger = LoggerFactory.getLogger(EsbKafkaMonitor.class);

	private final URI uri;
	private final IDataManager dataManager;
	private volatile KafkaProducer<String, String> producer;
	private String topic;
	private String ACE_JOSN_KEYNAME="ESBSERI";
	
	private static final Callback resultCall = new Callback() {

		@Override
		public void onCompletion(RecordMetadata metadata, Exception exception) {
			if (exception != null) {
				logger.warn("Failed to send message to kafka.", exception);
			}

		}
	};

	public EsbKafkaMonitor(URI uri, IDataManager dataManager) {
		this.uri = uri;
		this.dataManager = dataManager;
	}

	@Override
	public void send(Object obj) {

		// Non-Map input, including null, throws IllegalArgumentException before any producer is
		// created.
		if(!(obj instanceof Map)) {
			throw new IllegalArgumentException("unSupported data." + obj);
		}
		@SuppressWarnings("unchecked")
		Map<String, String> data = (Map<String, String>)obj;

		// Double-checked locking on the volatile field builds the producer only once, even when
		// threads race on the first send.
		if (producer == null) {
			synchronized (this) {
				if (producer == null) {
					initProducer();
				}
			}
		}

		// The record key is the esbsn value, or null when it is absent.
		producer.send(new ProducerRecord<String, String>(this.topic, data.getOrDefault("esbsn", null),
				this.serialize(data)), resultCall);

	}

	@SuppressWarnings("unchecked")
	private String serialize(Map<String, ? extends Object> data) {
        // For example, {esbsn=1} becomes {"ESBSERI":{"esbsn":"1"}}.
        JSONObject report_data = new JSONObject((Map) data);
        HashMap<String, Object> hash = new HashMap<String, Object>(1);
        hash.put(ACE_JOSN_KEYNAME, report_data);
        JSONObject strData = new JSONObject(hash);
        return strData.toJSONString();
	}

	private void initProducer() {
		String settings=this.dataManager.getGlobalMonitor().getParaments().get("kafkasettings");
		Map<String, String> map=this.toBase64Decode(settings);
		logger.info("Kafka producer initializing.");
		Properties kafkaConfig = new Properties();
		kafkaConfig.putAll(map);

		// Set after putAll, so these serializers override any given in the settings.
		kafkaConfig.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		kafkaConfig.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		// topic is written before the volatile producer, so a thread that sees a non-null producer
		// also sees the topic.
		this.topic = (String) kafkaConfig.getOrDefault("topic", "default-esb");
		this.producer = new KafkaProducer<String, String>(kafkaConfig);
	}

	private Map<String, String> toBase64Decode(String settings) {
		// new String decodes the bytes with the platform default charset.
		String decoded = new String(Base64Utils.decodeFromString(settings));
		return StringUtils.parseProperties(decoded);
	}

	@Override
	public void close() {
		if (producer != null) {
			producer.close();
		}
	}

}
