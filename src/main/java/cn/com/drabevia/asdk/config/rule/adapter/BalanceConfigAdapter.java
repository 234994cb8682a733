/*
 * Collects load-balancing and retry settings for one BalanceConfig created with the adapter. Each
 * setter keeps the value in its field for the matching getter and passes it straight to the
 * target, so the target holds exactly the properties that were set. The adapter is created by the
 * consumer's balance path and by the top-level balance rule, and its target() is what
 * ReferenceConfigAdapter.setBalance installs on the reference.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

import cn.com.drabevia.asdk.config.consumer.BalanceConfig;

public class BalanceConfigAdapter implements Adapter<BalanceConfig> {
	/**
	 * The target is created once per adapter and never replaced, so every target() call returns
	 * the same instance and later changes still reach it.
	 */
	private final BalanceConfig target = new BalanceConfig();
	private String balanceType;
	private String retryType;
	private String backoffType;
	private String rule;
	/**
	 * Numeric settings are boxed: a null field means its setter never ran and the target was not
	 * touched for it.
	 */
	private Integer maxAutoRetries;
	private Integer maxAutoRetriesNextServer;
	private Integer period;
	private Integer maxPeriod;
	private Integer minPeriod;
	private Integer maxTime;
	private Integer triggeringLoadPerServerThreshold;
	private Integer avoidZoneWithBlackoutPercetage;
	private Integer serverWeightTaskTimerInterval;
	private Integer serverListRefreshInterval;

	public String getBalanceType() {
		return balanceType;
	}

	/**
	 * Null is forwarded as is, and no default is substituted here.
	 */
	public void setBalanceType(String balanceType) {
		this.balanceType = balanceType;
		this.target.setBalanceType(balanceType);
	}

	public String getRetryType() {
		return retryType;
	}

	public void setRetryType(String retryType) {
		this.retryType = retryType;
		this.target.setRetryType(retryType);
	}

	public String getBackoffType() {
		return backoffType;
	}

	public void setBackoffType(String backoffType) {
		this.backoffType = backoffType;
		this.target.setBackoffType(backoffType);
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
		this.target.setRule(rule);
	}

	public Integer getMaxAutoRetries() {
		return maxAutoRetries;
	}

	/**
	 * No range check is made, so a negative or zero count reaches the target unchanged.
	 */
	public void setMaxAutoRetries(Integer maxAutoRetries) {
		this.maxAutoRetries = maxAutoRetries;
		this.target.setMaxAutoRetries(maxAutoRetries);
	}

	public Integer getMaxAutoRetriesNextServer() {
		return maxAutoRetriesNextServer;
	}

	public void setMaxAutoRetriesNextServer(Integer maxAutoRetriesNextServer) {
		this.maxAutoRetriesNextServer = maxAutoRetriesNextServer;
		this.target.setMaxAutoRetriesNextServer(maxAutoRetriesNextServer);
	}

	public Integer getPeriod() {
		return period;
	}

	public void setPeriod(Integer period) {
		this.period = period;
		this.target.setPeriod(period);
	}

	public Integer getMaxPeriod() {
		return maxPeriod;
	}

	public void setMaxPeriod(Integer maxPeriod) {
		this.maxPeriod = maxPeriod;
		this.target.setMaxPeriod(maxPeriod);
	}

	public Integer getMinPeriod() {
		return minPeriod;
	}

	public void setMinPeriod(Integer minPeriod) {
		this.minPeriod = minPeriod;
		this.target.setMinPeriod(minPeriod);
	}

	public Integer getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(Integer maxTime) {
		this.maxTime = maxTime;
		this.target.setMaxTime(maxTime);
	}

	public Integer getTriggeringLoadPerServerThreshold() {
		return triggeringLoadPerServerThreshold;
	}

	public void setTriggeringLoadPerServerThreshold(Integer triggeringLoadPerServerThreshold) {
		this.triggeringLoadPerServerThreshold = triggeringLoadPerServerThreshold;
		this.target.setTriggeringLoadPerServerThreshold(triggeringLoadPerServerThreshold);
	}

	public Integer getAvoidZoneWithBlackoutPercetage() {
		return avoidZoneWithBlackoutPercetage;
	}

	/**
	 * The attribute name must match avoidZoneWithBlackoutPercetage letter for letter to reach this
	 * setter.
	 */
	public void setAvoidZoneWithBlackoutPercetage(Integer avoidZoneWithBlackoutPercetage) {
		this.avoidZoneWithBlackoutPercetage = avoidZoneWithBlackoutPercetage;
		this.target.setAvoidZoneWithBlackoutPercetage(avoidZoneWithBlackoutPercetage);
	}

	public Integer getServerWeightTaskTimerInterval() {
		return serverWeightTaskTimerInterval;
	}

	public void setServerWeightTaskTimerInterval(Integer serverWeightTaskTimerInterval) {
		this.serverWeightTaskTimerInterval = serverWeightTaskTimerInterval;
		this.target.setServerWeightTaskTimerInterval(serverWeightTaskTimerInterval);
	}

	public Integer getServerListRefreshInterval() {
		return serverListRefreshInterval;
	}

	/**
	 * No unit is fixed here; the value is passed on exactly as given.
	 */
	public void setServerListRefreshInterval(Integer serverListRefreshInterval) {
		this.serverListRefreshInterval = serverListRefreshInterval;
		this.target.setServerListRefreshInterval(serverListRefreshInterval);
	}

	/**
	 * Returns the live target, not a copy.
	 */
	@Override
	public BalanceConfig target() {
		return target;
	}
}
