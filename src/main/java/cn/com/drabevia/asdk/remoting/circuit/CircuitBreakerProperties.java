/*
 * Holds circuit-breaker settings whose defaults come from the field initialisers; valueOf builds
 * those defaults and, given a map, overrides four of them from its string values. The setters take
 * boxed values so a caller can pass through an unset value unchanged. The window length and bucket
 * count have no setters and so stay fixed.
 */
package cn.com.drabevia.asdk.remoting.circuit;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Map;

/**
 * <p>Title: 熔断器参数</p>
 * <p>Description: 默认启用, 错误百分比阈值50, 请求量阈值20, 休眠窗口5000毫秒, 滚动窗口10000毫秒分10个桶.
 * 设置为null时保留原值.</p>
 */
public class CircuitBreakerProperties {
	private boolean circuitBreakerEnabled = true;
	private int circuitBreakerErrorThresholdPercentage = 50;
	private int circuitBreakerRequestVolumeThreshold = 20;
	private boolean circuitBreakerForceOpen = false;
	private int circuitBreakerSleepWindowInMilliseconds = 5000;
	private int timeInMilliseconds = 10000;
	/**
	 * With the 10000 ms window this gives 1000 ms per bucket.
	 */
	private int numberOfBuckets = 10;

	/**
	 * @return 默认参数
	 */
	public static CircuitBreakerProperties valueOf() {
		return new CircuitBreakerProperties();
	}

	/**
	 * 默认参数, 其中errorthreshold, volumethreshold, forceopen, sleepwindow取自map中非空的值
	 */
	public static CircuitBreakerProperties valueOf(Map<String, String> param) {
		// Starts from the defaults, so an absent key keeps its default; param itself must not be
		// null.
		CircuitBreakerProperties properties = new CircuitBreakerProperties();
		// A blank or missing value is skipped; a non-numeric one, or one with spaces such as "
		// 60", makes Integer.valueOf throw NumberFormatException out of valueOf.
		if (StringUtils.isNotBlank(param.get("errorthreshold"))) {
			properties.setCircuitBreakerErrorThresholdPercentage(Integer.valueOf(param.get("errorthreshold")));
		}
		if (StringUtils.isNotBlank(param.get("volumethreshold"))) {
			properties.setCircuitBreakerRequestVolumeThreshold(Integer.valueOf(param.get("volumethreshold")));
		}
		if (StringUtils.isNotBlank(param.get("forceopen"))) {
			// Boolean.valueOf gives true only for "true" in any case, so "yes" sets false and
			// never throws.
			properties.setCircuitBreakerForceOpen(Boolean.valueOf(param.get("forceopen")));
		}
		if (StringUtils.isNotBlank(param.get("sleepwindow"))) {
			properties.setCircuitBreakerSleepWindowInMilliseconds(Integer.valueOf(param.get("sleepwindow")));
		}
		return properties;
	}

	public boolean isCircuitBreakerEnabled() {
		return circuitBreakerEnabled;
	}

	public void setCircuitBreakerEnabled(Boolean circuitBreakerEnabled) {
		// Unboxed only after the null check, which keeps a null argument from throwing.
		if (circuitBreakerEnabled != null) {
			this.circuitBreakerEnabled = circuitBreakerEnabled;
		}
	}

	public int getCircuitBreakerErrorThresholdPercentage() {
		return circuitBreakerErrorThresholdPercentage;
	}

	public void setCircuitBreakerErrorThresholdPercentage(Integer circuitBreakerErrorThresholdPercentage) {
		// No range check: a value outside 0-100 is stored as given.
		if (circuitBreakerErrorThresholdPercentage != null) {
			this.circuitBreakerErrorThresholdPercentage = circuitBreakerErrorThresholdPercentage;
		}
	}

	public int getCircuitBreakerRequestVolumeThreshold() {
		return circuitBreakerRequestVolumeThreshold;
	}

	public void setCircuitBreakerRequestVolumeThreshold(Integer circuitBreakerRequestVolumeThreshold) {
		if (circuitBreakerRequestVolumeThreshold != null) {
			this.circuitBreakerRequestVolumeThreshold = circuitBreakerRequestVolumeThreshold;
		}
	}

	public boolean isCircuitBreakerForceOpen() {
		return circuitBreakerForceOpen;
	}

	public void setCircuitBreakerForceOpen(Boolean circuitBreakerForceOpen) {
		if (circuitBreakerForceOpen != null) {
			this.circuitBreakerForceOpen = circuitBreakerForceOpen;
		}
	}

	public int getCircuitBreakerSleepWindowInMilliseconds() {
		return circuitBreakerSleepWindowInMilliseconds;
	}

	public void setCircuitBreakerSleepWindowInMilliseconds(Integer circuitBreakerSleepWindowInMilliseconds) {
		if (circuitBreakerSleepWindowInMilliseconds != null) {
			this.circuitBreakerSleepWindowInMilliseconds = circuitBreakerSleepWindowInMilliseconds;
		}
	}

	/**
	 * @return 滚动窗口长度(毫秒)
	 */
	public int getTimeInMilliseconds() {
		return timeInMilliseconds;
	}

	/**
	 * @return 滚动窗口里的桶数
	 */
	public int getNumberOfBuckets() {
		return numberOfBuckets;
	}
}
