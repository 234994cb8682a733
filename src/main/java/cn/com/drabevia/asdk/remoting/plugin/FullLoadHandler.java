/*
 * Rejection handler for ContainerPlugin's own pool. It logs the dropped request's global sequence
 * and throws, which makes ContainerPlugin fail the call.
 */
package cn.com.drabevia.asdk.remoting.plugin;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 线程池满载对策实现类
 */
class FullLoadHandler implements RejectedExecutionHandler {
	private static final Logger logger = LoggerFactory.getLogger(FullLoadHandler.class);

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		// The cast assumes every rejected task is a HandleTask, which is true for tasks submitted
		// by ContainerPlugin.
		String messageId = ((HandleTask) r).getInvocation().getGlobalSequence();
		if (logger.isWarnEnabled()) {
			logger.warn("已经达到负载线程池的最大负载," + "该请求将会被抛弃，被抛弃的请求消息ID:" + messageId);
		}
		throw new RejectedExecutionException();
	}
}
