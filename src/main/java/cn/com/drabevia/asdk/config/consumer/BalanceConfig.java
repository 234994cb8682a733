/*
 * Holds client-side load-balancing settings: the balancer, retry and backoff kinds, the rule,
 * retry counts, timing periods, refresh intervals, and the sliding-window figures with a base rate
 * and low level. Values are stored as given, with no checks and no rules across fields, so for
 * instance a minPeriod above maxPeriod is accepted. Boxed fields stay null until set, which is the
 * only sign that a value is missing, while lowLevel starts at -1 instead. Some getters with a
 * @Parameter key also name a def, but that string is never copied into the field.
 */
package cn.com.drabevia.asdk.config.consumer;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.annotation.Parameter;
import cn.com.drabevia.asdk.config.AbstractConfig;

public class BalanceConfig extends AbstractConfig {

    private static final long serialVersionUID = -4924839095724729709L;
    /**
     * 负载均衡类型；
     */
    private String balanceType;
    /**
     * 重试类型
     */
    private String retryType;

    private String backoffType;
    /**
     * 负载均衡策略；
     */
    private String rule;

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

    private Integer refreshInterval;

    private Double slidingWindow;

    private Double windowSize;

    private Double baseRate;

    /**
     * A primitive, so unlike the boxed fields it can never be null; -1 stands where the other
     * fields would hold null.
     */
    private int lowLevel = -1;

    /**
     * The def value ribbon is not applied to the field, so getBalanceType returns null on a new
     * instance.
     */
    @Parameter(key = Constants.PARAMETERS.LOADBALANCE_BALANCE_TYPE_KEY, def = "ribbon")
	public String getBalanceType() {
		return balanceType;
	}

	/**
	 * Each of these setters returns this, so calls chain, for example new
	 * BalanceConfig().setBalanceType(x).setRule(y).
	 */
	public BalanceConfig setBalanceType(String balanceType) {
		this.balanceType = balanceType;
		return this;
	}

	@Parameter(key = Constants.PARAMETERS.LOADBALANCE_RETRY_TYPE_KEY, def = "ribbon")
    public String getRetryType() {
        return retryType;
    }

    public BalanceConfig setRetryType(String retryType) {
        this.retryType = retryType;
        return this;
    }

    /**
     * Backoff defaults to none only in the annotation; the field itself starts null.
     */
    @Parameter(key = Constants.PARAMETERS.LOADBALANCE_RETRY_BACKOFF_KEY, def = "none")
    public String getBackoffType() {
		return backoffType;
	}

	public BalanceConfig setBackoffType(String backoffType) {
		this.backoffType = backoffType;
		return this;
	}

	@Parameter(key = Constants.PARAMETERS.LOADBALANCE_RULE_TYPE_KEY)
    public String getRule() {
        return rule;
    }

    public BalanceConfig setRule(String rule) {
        this.rule = rule;
        return this;
    }

    public Integer getMaxAutoRetries() {
        return maxAutoRetries;
    }

    public BalanceConfig setMaxAutoRetries(Integer maxAutoRetries) {
        this.maxAutoRetries = maxAutoRetries;
        return this;
    }

    public Integer getMaxAutoRetriesNextServer() {
        return maxAutoRetriesNextServer;
    }

    public BalanceConfig setMaxAutoRetriesNextServer(Integer maxAutoRetriesNextServer) {
        this.maxAutoRetriesNextServer = maxAutoRetriesNextServer;
        return this;
    }

    public Integer getPeriod() {
        return period;
    }

    public BalanceConfig setPeriod(Integer period) {
        this.period = period;
        return this;
    }

    public Integer getMaxPeriod() {
        return maxPeriod;
    }

    public BalanceConfig setMaxPeriod(Integer maxPeriod) {
        this.maxPeriod = maxPeriod;
        return this;
    }

    public Integer getMinPeriod() {
        return minPeriod;
    }

    public BalanceConfig setMinPeriod(Integer minPeriod) {
        this.minPeriod = minPeriod;
        return this;
    }

    public Integer getMaxTime() {
        return maxTime;
    }

    public BalanceConfig setMaxTime(Integer maxTime) {
        this.maxTime = maxTime;
        return this;
    }

    public Integer getTriggeringLoadPerServerThreshold() {
        return triggeringLoadPerServerThreshold;
    }

    public BalanceConfig setTriggeringLoadPerServerThreshold(Integer triggeringLoadPerServerThreshold) {
        this.triggeringLoadPerServerThreshold = triggeringLoadPerServerThreshold;
        return this;
    }

    public Integer getAvoidZoneWithBlackoutPercetage() {
        return avoidZoneWithBlackoutPercetage;
    }

    public BalanceConfig setAvoidZoneWithBlackoutPercetage(Integer avoidZoneWithBlackoutPercetage) {
        this.avoidZoneWithBlackoutPercetage = avoidZoneWithBlackoutPercetage;
        return this;
    }

    public Integer getServerWeightTaskTimerInterval() {
        return serverWeightTaskTimerInterval;
    }

    public BalanceConfig setServerWeightTaskTimerInterval(Integer serverWeightTaskTimerInterval) {
        this.serverWeightTaskTimerInterval = serverWeightTaskTimerInterval;
        return this;
    }

    /**
     * The annotation names 30000 as def, while the boxed field itself starts null.
     */
    @Parameter(key = Constants.PARAMETERS.LOADBALANCE_SERVER_LIST_REFRESH_INTERVAL_KEY, def = "30000")
    public Integer getServerListRefreshInterval() {
        return serverListRefreshInterval;
    }

    public BalanceConfig setServerListRefreshInterval(Integer serverListRefreshInterval) {
        this.serverListRefreshInterval = serverListRefreshInterval;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.LOADBALANCE_FATAL_REFRESH_KEY)
    public Integer getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * From here on the setters return void, so refreshInterval, slidingWindow, windowSize,
     * baseRate and lowLevel cannot be chained like the earlier setters.
     */
    public void setRefreshInterval(Integer refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    @Parameter(key = Constants.PARAMETERS.LOADBALANCE_FATAL_SLIDING_WINDOW_KEY)
    public Double getSlidingWindow() {
        return slidingWindow;
    }

    /**
     * The sliding window, window size and base rate are Doubles, so they can hold fractions such
     * as 0.5, while the other numeric settings are whole numbers.
     */
    public void setSlidingWindow(Double slidingWindow) {
        this.slidingWindow = slidingWindow;
    }

    @Parameter(key = Constants.PARAMETERS.LOADBALANCE_FATAL_WINDOW_SIZE_KEY)
    public Double getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(Double windowSize) {
        this.windowSize = windowSize;
    }

    @Parameter(key = Constants.PARAMETERS.LOADBALANCE_FATAL_BASE_RATE_KEY)
    public Double getBaseRate() {
        return baseRate;
    }

    public void setBaseRate(Double baseRate) {
        this.baseRate = baseRate;
    }

    @Parameter(key = Constants.PARAMETERS.LOADBALANCE_FATAL_LOW_LEVEL_KEY)
    public int getLowLevel() {
        return lowLevel;
    }

    /**
     * Any int is accepted, including -1, which puts the value back to its starting value.
     */
    public void setLowLevel(int lowLevel) {
        this.lowLevel = lowLevel;
    }

}
