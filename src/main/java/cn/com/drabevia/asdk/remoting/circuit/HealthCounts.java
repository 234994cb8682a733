/*
 * Turns per-event-type counts from a rolling window into a request total, an error count and an
 * error percentage, all fixed at construction.
 */
package cn.com.drabevia.asdk.remoting.circuit;

import cn.com.drabevia.asdk.remoting.ResultEventType;

/**
 * <p>Title: 熔断健康统计</p>
 * <p>Description: 滚动窗口内的请求总数与错误数, 失败与超时都算错误.</p>
 */
public class HealthCounts {
	private final long totalCount;
	private final long errorCount;
	private final int errorPercentage;

	private HealthCounts(long total, long error) {
		this.totalCount = total;
		this.errorCount = error;
		// For example, 3 errors out of 7 requests gives 42.857, which the cast truncates to 42; a
		// total of zero gives 0 instead of dividing by zero.
		this.errorPercentage = total > 0 ? (int) ((double) error / total * 100) : 0;
	}

	/**
	 * @param values 按ResultEventType序号排列的计数
	 */
	public static HealthCounts valueOf(long[] values) {
		long success = values[ResultEventType.SUCCESS.ordinal()];
		// Only SUCCESS, FAILURE and TIMEOUT are read, so counts of any other type are left out of
		// the total.
		long error = values[ResultEventType.FAILURE.ordinal()] + values[ResultEventType.TIMEOUT.ordinal()];
		return new HealthCounts(success + error, error);
	}

	public long getTotalRequests() {
		return totalCount;
	}

	public long getErrorCount() {
		return errorCount;
	}

	/**
	 * @return 错误百分比, 向下取整; 无请求时为0
	 */
	public int getErrorPercentage() {
		return errorPercentage;
	}

	@Override
	public String toString() {
		return "HealthCounts[" + errorCount + " / " + totalCount + " : " + errorPercentage + "%]";
	}
}
