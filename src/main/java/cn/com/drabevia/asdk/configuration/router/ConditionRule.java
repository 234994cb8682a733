package cn.com.drabevia.asdk.configuration.router;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.remoting.Rule;

import java.util.Map;

/**
 * 条件路由规则: 一组 key - MatchPair 的条件, 提供者URI 满足全部条件时才可用;
 * <p>
 * Built by {@link RouterUtil#parseRule(String)}. Each key names a value of the provider URI (see
 * {@link RouterUtil#getValue(URI, String)}), and the provider URI is also the source of the
 * "$key" references in the patterns. A rule without conditions accepts every provider.
 */
public class ConditionRule implements Rule {

	private final String name;

	private volatile String service;

	private volatile boolean enable;

	/**
	 * Key of the provider URI value - its match pair; never changed after construction.
	 */
	private final Map<String, MatchPair> conditions;

	public ConditionRule(String name, boolean enable, Map<String, MatchPair> conditions) {
		this.name = name;
		this.enable = enable;
		this.conditions = conditions;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getService() {
		return service;
	}

	@Override
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * True when the provider satisfies every condition; a null URI never matches. Whether the rule
	 * is enabled is not checked here.
	 */
	@Override
	public boolean isMatch(URI providerUri) {
		if (providerUri == null) {
			return false;
		}
		for (Map.Entry<String, MatchPair> condition : conditions.entrySet()) {
			String value = RouterUtil.getValue(providerUri, condition.getKey());
			if (!condition.getValue().isMatch(value, providerUri)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnable() {
		return enable;
	}

	@Override
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConditionRule[name=").append(name);
		builder.append(", service=").append(service);
		builder.append(", enable=").append(enable);
		builder.append(", conditions=").append(conditions);
		builder.append("]");
		return builder.toString();
	}

}
