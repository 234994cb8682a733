package cn.com.drabevia.asdk.registry.proxy.balance;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cycles through offsets 0 to limit - 1 using one atomic counter shared by all threads. A limit of
 * 1 always yields 0.
 */
public class RollCycleBalance implements IBalance{

	
	private int onlyOffsetSize = 1;
	/*
	 * 起始位置
	 */
	private int startOffset = 0;
	/*
	 * 当前位置
	 */
	private AtomicInteger currentOffset = new AtomicInteger();
	/*
	 * 限制
	 */
	private int limit;
	/*
	 * 原子控制器
	 */
	private volatile AtomicBoolean isRunning = new AtomicBoolean(false);

	public RollCycleBalance(int limit) {
		this.limit = limit;
		isRunning.compareAndSet(false, true);
	}

	
	@Override
	public int chooseKey() {
		if(isRunning.get()){
			// 从offset开始取下一个key
			if(limit == onlyOffsetSize){
				return startOffset;
			}else{
				// The counter advances and wraps back to the start offset in one atomic step.
				return currentOffset.getAndUpdate(v -> v + 1 >= limit ? startOffset : v + 1);
			}
		}
		return startOffset;
	}

}
