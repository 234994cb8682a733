/*
 * Spreads requests across a resettable list of base URLs in round-robin order. apply takes the
 * next URL and prefixes it to relative paths, url reports the current URL without advancing, and
 * reset swaps the list and restarts at the first entry. The read-write lock keeps reset apart from
 * readers.
 */
package cn.com.drabevia.asdk.http.client.feign;

import feign.Request;
import feign.RequestTemplate;
import feign.Target;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 目标地址类
 * @param <T>
 */
public class TargetComposite<T> implements Target<T>{

	private final Class<T> type;
	private final String name;

	private int index = 0;

	//读写锁保护目标地址列表的重置与读取
	private ReentrantReadWriteLock _lock_ = new ReentrantReadWriteLock();

	private String[] targets = new String[0];

	public TargetComposite(Class<T> type, String name) {
		this.type = type;
		this.name = name;
	}
	
	/**
	 * 重置URL列表
	 * @param targets URL列表
	 */
	public void reset(String[] targets) {
		_lock_.writeLock().lock();
		try {
			this.index = 0;
			this.targets = targets;
		}finally {
			_lock_.writeLock().unlock();
		}		
	}

	@Override
	public Class<T> type() {
		return this.type;
	}

	@Override
	public String name() {
		return this.name;
	}

	@Override
	public String url() {
		_lock_.readLock().lock();
		try {
			return this.selectOne();
		}finally {
			_lock_.readLock().unlock();
		}
	}

	@Override
	public Request apply(RequestTemplate input) {
		_lock_.readLock().lock();
		try {
			// The index advances even when the request URL already starts with "http" and is left
			// unchanged.
			String target = this.selectAndIncrease();
			if(input.url().indexOf("http") != 0) {
				input.insert(0, target);
			}
			return input.request();
		} finally {
			_lock_.readLock().unlock();
		}
	}
	
	private String selectOne() {
		// The mask clears the sign bit, so an index that has overflowed still gives a valid slot;
		// for example, Integer.MIN_VALUE masks to 0.
		return targets.length > 0 ? targets[(this.index & Integer.MAX_VALUE) % targets.length] : null;
	}

	/**
	 * synchronized serializes increments among concurrent apply calls that share the read lock;
	 * with three URLs, indexes 0, 1, 2, 3 pick entries 0, 1, 2, 0.
	 */
	private synchronized String selectAndIncrease() {
		if (targets.length <= 0) {
			return null;
		}
		//轮询选择目标地址
		int curr = (this.index++ & Integer.MAX_VALUE) % this.targets.length;
		return targets[curr];
	}
}
