package cn.com.drabevia.asdk.common.configuration;

/**
 * <p>
 * 客户端启动配置参数说明
 * </p>
 */
public interface ConfigurationProperties {

	/** 系统场景英文码 */
	String scenarioscode = "scenarioscode";

	/** 系统场景版本 */
	String scenariosversion = "scenariosversion";

	/** 服务英文码 */
	String servicecode = "servicecode";

	/** 服务版本号 */
	String serviceversion = "serviceversion";

	/** 默认版本号 */
	String defaultscenariosversion = "1.0.0";

	/** 系统标识 */
	String systemcode = "systemcode";

	/** 隔离组 */
	String physicalgroup = "physicalgroup";

	/** 优先级 */
	String priority = "priority";

	/** 可用 */
	String useable = "useable";

	/** 负载均衡 */
	String loadbalance = "loadbalance";

	/** 版本 */
	String version = "version";

	/** 服务 */
	String service = "service";

	/** 断路器 */
	String circuitbreaker = "circuitbreaker";

	/** 名称 */
	String rulename = "rulename";

	/** 通道码 */
	String channelcode = "channelcode";

	/** 时延 */
	String timeout = "timeout";

	/** TPS统计时间 */
	int tpsinterval = 1;

	/** 通道码 */
	String flowchannelcode = "flowchannelcode";

	/** 压测字段 */
	String field = "field";

	/** 压测区域 */
	String area = "area";

}
