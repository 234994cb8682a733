/*
 * Holds the string keys for the flow, circuit, sleuth and general groups, and inherits the startup
 * keys of ConfigurationProperties, so one interface exposes both sets. Several names share one
 * string across groups: flow_physicalgroup equals the inherited physicalgroup, flow_channelcode_2
 * equals channelcode, and circuit_service equals service. A map lookup cannot tell these pairs
 * apart, so a value stored under one name is also found under the other.
 */
package cn.com.drabevia.asdk.common.configuration;

/**
 * <p>
 * 执行配置放回参数说明
 * </p>
 */
public interface ConfigurationConstants extends ConfigurationProperties {

	///////////////////////////////////////////////////////
	// FLOW
	///////////////////////////////////////////////////////

	/** 流量控制通道码 */
	String flow_channelcode = "flowchannelcode";

	/** 流量控制通道码 */
	String flow_channelcode_2 = "channelcode";

	/** 最大流量 */
	String flow_maxflow = "maxflow";

	/** 流量控制策略 */
	String flow_strategy = "strategy";

	/** 隔离组 */
	String flow_physicalgroup = "physicalgroup";

	/** 每次拉取负载的最大限制值 */
	String flow_hhighlevel = "hhighlevel";
	/** 每次拉取负载的最大限制值 */
	String flow_hlowlevel = "hlowlevel";
	/** 每次拉取负载的最大限制值 */
	String flow_mhighlevel = "mhighlevel";
	/** 每次拉取负载的最大限制值 */
	String flow_mlowlevel = "mlowlevel";

	///////////////////////////////////////////////////////
	// CIRCUIT
	///////////////////////////////////////////////////////
	String circuit_service = "service";

	/**
	 * Same string as the inherited version key, so both names read the same entry.
	 */
	String circuit_version = "version";

	String circuit_targetservice = "targetservice";

	String circuit_targetserviceversion = "targetserviceversion";

	String circuit_targetscene = "targetscene";

	String circuit_targetsceneversion = "targetsceneversion";

	String circuit_volumethreshold = "volumethreshold";

	String circuit_errorthreshold = "errorthreshold";

	String circuit_forceopen = "forceopen";

	/**
	 * Same string as the inherited useable key.
	 */
	String circuit_useable = "useable";

	/** 断路器进入工作状态后，多久尝试服务是否恢复可用 */
	String circuit_sleepWindow = "sleepwindow";

	///////////////////////////////////////////////////////
	// SLEUTH
	///////////////////////////////////////////////////////
	String SLEUTH_TRACEID128 = "traceid128";

	/**
	 * Bare names such as this one get their group only from a getter's prefix; SleuthGetter, for
	 * example, turns it into sleuth.supportsjoin.
	 */
	String SLEUTH_SUPPORTSJOIN = "supportsjoin";

	String SLEUTH_REPORT = "report";

	String SLEUTH_SAMPLER = "sampler";

	String SLEUTH_SPANLOGGER = "spanlogger";

	/**
	 * A plain "ip" with no group in the string; it is kept apart from other ip keys only by the
	 * getter prefix used to read it.
	 */
	String SLEUTH_ZIPKIN_IP = "ip";

	String SLEUTH_ZIPKIN_PORT = "port";

	/** 采样比例 */
	String SLEUTH_PERCENTAGE = "percentage";

	/** 接入类型 */
	String SLEUTH_REPORT_TYPE = "reporttype";

	/** TRACE */
	String SLEUTH_KAFKA_TOPIC = "kafka_topic";

	/** TRACE */
	String SLEUTH_KAFKA_SERVERS = "kafka_servers";

	String SLEUTH_SCOPE = "scope";

	///////////////////////////////////////////////////////
	// 通用参数
	///////////////////////////////////////////////////////
	String SWITCH = "switch";

	/** 服务健康 开关 */
	String SERVICE_HEALTH_USABLE = "healthenable";

	/** 服务健康 允许最大服务健康 */
	String SERVICE_HEALTH_LIMIT = "healthlimit";
}
