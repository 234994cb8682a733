/*
 * Writes each monitor record to the application log as JSON instead of sending it anywhere. It
 * uses the same lazy setup on the first send as EsbKafkaMonitor. The kafkasettings parameter is
 * decoded to derive a topic, and a plain object marks setup as done. The topic plays no part in
 * the logged output.
 */
package cn.com.drabevia.asdk.monitor.aim;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.spring.util.Base64Utils;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.aim.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LocalLogMonitor implements Monitor {

	private static final Logger logger = LoggerFactory.getLogger(LocalLogMonitor.class);

	private final URI uri;
	private final IDataManager dataManager;
	private String topic;
	private volatile Object producer;
	private String ACE_JOSN_KEYNAME = "ESBSERI";

	public LocalLogMonitor(URI uri, IDataManager dataManager) {
		this.uri = uri;
		this.dataManager = dataManager;
	}

	@Override
	public void send(Object obj) {

		// Non-Map input, including null, throws IllegalArgumentException.
		if (!(obj instanceof Map)) {
			throw new IllegalArgumentException("unSupported data." + obj);
		}
		@SuppressWarnings("unchecked")
		Map<String, String> data = (Map<String, String>) obj;

		if (producer == null) {
			synchronized (this) {
				if (producer == null) {
					initProducer();
				}
			}
		}

		// The record is serialized on every call, whether or not info logging is enabled.
		logger.info(String.format("Monitor:\n%s", this.serialize(data)));

	}

	@SuppressWarnings("unchecked")
	private String serialize(Map<String, ? extends Object> data) {
		JSONObject report_data = new JSONObject((Map) data);
		HashMap<String, Object> hash = new HashMap<String, Object>(1);
		hash.put(ACE_JOSN_KEYNAME, report_data);
		JSONObject strData = new JSONObject(hash);
		return strData.toJSONString();
	}

	private void initProducer() {
		String settings = this.dataManager.getGlobalMonitor().getParaments().get("kafkasettings");
		Map<String, String> map = this.toBase64Decode(settings);
		logger.info("LocalMonitor initializing.");
		Properties kafkaConfig = new Properties();
		kafkaConfig.putAll(map);

		kafkaConfig.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		kafkaConfig.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		// Without a topic setting, including when kafkasettings is absent or empty, the topic is
		// default-esb.
		this.topic = (String) kafkaConfig.getOrDefault("topic", "default-esb");
		// placeholder marking initialization as done; messages are only logged locally
		this.producer = new Object();
	}

	private Map<String, String> toBase64Decode(String settings) {
		// Null or empty settings yield no properties and never reach the decoder.
		if (settings == null || settings.isEmpty()) {
			return Collections.emptyMap();
		}
		String decoded = new String(Base64Utils.decodeFromString(settings));
		return StringUtils.parseProperties(decoded);
	}

	/**
	 * Nothing to release; the placeholder object stays set, so no setup is repeated.
	 */
	@Override
	public void close() {
	}

}
