/*
 * Counts result events over a rolling time window split into equal buckets, each holding one
 * LongAdder per ResultEventType. increment and add record into the bucket of the current time
 * slot. When the array slot still holds the bucket of an earlier slot, they swap in a fresh one.
 * getAdderValues sums only the buckets that start inside the last window, so stale buckets drop
 * out without any cleanup task. The bucket array is shared between threads and changed only
 * through compareAndSet or reset.
 */
package cn.com.drabevia.asdk.remoting.circuit;

import cn.com.drabevia.asdk.remoting.ResultEventType;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * <p>Title: 滚动计数器</p>
 * <p>Description: 把滚动窗口分成等长的桶, 每个桶按事件类型计数; 窗口之外的桶不再计入, 其位置被新桶重用.</p>
 */
public class CircuitBreakerRollingNumber {
	private final Time time;
	private final int timeInMilliseconds;
	private final int bucketSizeInMillseconds;
	private final AtomicReferenceArray<Bucket> buckets;

	/**
	 * @param timeInMilliseconds 滚动窗口长度, 须能被桶数整除
	 * @param numberOfBuckets 桶数
	 */
	public CircuitBreakerRollingNumber(int timeInMilliseconds, int numberOfBuckets) {
		// A window of 10000 ms with 10 buckets gives 1000 ms buckets, while 10000 with 3 buckets
		// is rejected; a bucket count of zero or less is rejected before the modulo, which would
		// otherwise divide by zero.
		if (numberOfBuckets <= 0 || timeInMilliseconds % numberOfBuckets != 0) {
			throw new IllegalArgumentException("The timeInMilliseconds must divide equally into numberOfBuckets");
		}
		this.time = new ActualTime();
		this.timeInMilliseconds = timeInMilliseconds;
		this.bucketSizeInMillseconds = timeInMilliseconds / numberOfBuckets;
		this.buckets = new AtomicReferenceArray<Bucket>(numberOfBuckets);
	}

	public void increment(ResultEventType type) {
		add(type, 1);
	}

	public void add(ResultEventType type, long value) {
		// Event types that are not counters are silently ignored and never reach a bucket.
		if (type.isCounter()) {
			getCurrentBucket().adders[type.ordinal()].add(value);
		}
	}

	/**
	 * @return 窗口内该事件的总数
	 */
	public long getRollingSum(ResultEventType type) {
		return getAdderValues()[type.ordinal()];
	}

	/**
	 * @return 窗口内各事件的总数, 按ResultEventType序号排列
	 */
	public long[] getAdderValues() {
		long[] values = new long[ResultEventType.values().length];
		long windowStart = time.getCurrentTimeInMillis() - timeInMilliseconds;
		for (int i = 0; i < buckets.length(); i++) {
			Bucket bucket = buckets.get(i);
			// The comparison is strict: with a 10000 ms window, 1000 ms buckets and now at 25500,
			// the window start is 15500, so the bucket starting at 15000 is skipped and the one at
			// 16000 is summed.
			if (bucket != null && bucket.windowStart > windowStart) {
				for (int j = 0; j < values.length; j++) {
					values[j] += bucket.adders[j].sum();
				}
			}
		}
		return values;
	}

	/**
	 * 清空所有桶
	 */
	public void reset() {
		// Cleared slots read as null, which getAdderValues skips and getCurrentBucket refills on
		// the next add.
		for (int i = 0; i < buckets.length(); i++) {
			buckets.set(i, null);
		}
	}

	/**
	 * 当前时间所在的桶; 其位置上的旧桶已过期时换成新桶.
	 */
	private Bucket getCurrentBucket() {
		long now = time.getCurrentTimeInMillis();
		// With 1000 ms buckets and 10 slots, now 25500 gives period 25, index 5 and start 25000;
		// at 35200 the period is 35, the index is again 5 and the start is 35000, so the old
		// bucket there is replaced.
		long period = now / bucketSizeInMillseconds;
		int index = (int) (period % buckets.length());
		long windowStart = period * bucketSizeInMillseconds;
		while (true) {
			Bucket bucket = buckets.get(index);
			if (bucket != null && bucket.windowStart == windowStart) {
				return bucket;
			}
			Bucket fresh = new Bucket(windowStart);
			// The swap succeeds only if the slot still holds the value read above; otherwise
			// another thread changed it, and the loop re-reads so that concurrent adds for one
			// slot share a single bucket.
			if (buckets.compareAndSet(index, bucket, fresh)) {
				return fresh;
			}
		}
	}

	private static class Bucket {
		private final long windowStart;
		/**
		 * Indexed by ResultEventType ordinal, the same order getAdderValues returns.
		 */
		private final LongAdder[] adders = new LongAdder[ResultEventType.values().length];

		Bucket(long windowStart) {
			this.windowStart = windowStart;
			for (int i = 0; i < adders.length; i++) {
				adders[i] = new LongAdder();
			}
		}
	}
}
