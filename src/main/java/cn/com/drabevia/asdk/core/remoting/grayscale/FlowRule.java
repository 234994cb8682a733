package cn.com.drabevia.asdk.core.remoting.grayscale;

/**
 * 灰度流量规则,获取灰度模式下灰度服务版本号
 *
 */
public interface FlowRule {

	/**
	 * 获取目标服务的目标版本
	 *
	 * @param appId
	 * @return 目标服务版本号
	 */
	String getVersion(String appId);
}
