/*
 * Tracks monitoring data for one pool: a doubly linked list of RefStatus entries between fixed
 * head and tail sentinels, a count of lent objects, and the pool's cap and start time. include and
 * exclude edit the list under the write lock. refStatus copies it under the read lock, and
 * toString builds a report from the count and that copy.
 */
package cn.com.drabevia.asdk.http.client.support.refs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PoolStatus {
	private volatile RefStatus head;
	private volatile RefStatus tail;
	private AtomicInteger refering;
	/**
	 * The pool's max, fixed at construction; available is this minus the lent count.
	 */
	private int all;

	private final long startTime;
	private ReentrantReadWriteLock lock;

	public PoolStatus(int all) {
		head = new RefStatus("_HEAD_");
		tail = new RefStatus("_TAIL_");
		head.next = tail;
		head.prev = (null);
		tail.prev = head;
		tail.next = (null);

		refering = new AtomicInteger(0);
		startTime = System.currentTimeMillis();
		lock = new ReentrantReadWriteLock();
		this.all = all;
	}

	void include(RefStatus ref) {
		lock.writeLock().lock();
		try {
			// Appends just before the tail sentinel, so entries stay in insertion order.
			ref.next = tail;
			ref.prev = (tail.prev);
			tail.prev.next = ref;
			tail.prev = ref;
		} finally {
			lock.writeLock().unlock();
		}
	}

	void exclude(RefStatus ref) {
		lock.writeLock().lock();
		try {
			// The sentinels make ref.prev and ref.next non-null for any included entry; ref's own
			// links are left as they were.
			ref.next.prev = (ref.prev);
			ref.prev.next = (ref.next);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public long startTime() {
		return this.startTime;
	}

	public long uptime() {
		return System.currentTimeMillis() - this.startTime;
	}

	public List<RefStatus> refStatus() {
		List<RefStatus> status = new ArrayList<RefStatus>();
		lock.readLock().lock();
		try {
			RefStatus next = head.next;
			// Stops at the tail sentinel, whose next is null, so neither sentinel is listed.
			while (next != null && next.next != null) {
				status.add(next);
				next = next.next;
			}
		} finally {
			lock.readLock().unlock();
		}

		return status;
	}

	public int referingCount() {
		return refering.get();
	}

	public int available() {
		return all - refering.get();
	}

	void ref() {
		refering.incrementAndGet();
	}

	void unRef() {
		refering.decrementAndGet();
	}

	@Override
	public String toString() {
		// Read before the list is copied, so the count and the list may disagree under concurrent
		// use.
		long refs = refering.get();
		List<RefStatus> status = refStatus();
		StringBuilder builder = new StringBuilder("ReferencePool:[");
		builder.append("all = ").append(all).append(", ");
		builder.append("referings = ").append(refs).append(", ");
		builder.append("available = ").append(all - refs).append(", ");
		builder.append("startTime = ").append(this.startTime).append(", ");
		builder.append("uptime = ").append(this.uptime()).append(", ");
		builder.append("]");
		if (!status.isEmpty()) {
			builder.append(", refStatus:");
			builder.append("\n");
			for (RefStatus refstatus : status) {
				builder.append(refstatus).append("\n");
			}
		}

		return builder.toString();
	}

}
