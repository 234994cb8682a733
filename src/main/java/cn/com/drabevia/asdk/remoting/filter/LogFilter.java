/*
 * Logs each remoting call around the next invoker, on both provider and consumer sides. invoke
 * writes the request arguments at debug level, records the start time and hands the outcome to
 * logResult. It does so directly for a synchronous Result, or from a listener once an AsyncResult
 * completes. A thrown RemotingException, RuntimeException or Error becomes a failed Result only so
 * it can be logged, and is then rethrown unchanged.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.common.util.ExceptionUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.filter.Filter;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ResultEventType;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 * 日志记录 Filter - 根据日志级别记录对应的日志
 *
 */
@Activate(type = {"provider", "consumer"})
public class LogFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(LogFilter.class);

	@Override
	public <T extends IContext> Result invoke(final Invoker<?, T> invoker, final Invocation invocation, final T ctx, IDataManager manager)
			throws RemotingException {

		// The request text, with every argument's string form, is built only when debug is
		// enabled.
		if(logger.isDebugEnabled()) {
			String protocol =  invoker.getURI().getProtocol();
			StringBuilder builder = new StringBuilder();
			// The URI protocol picks the wording: "provider" gives the provider-side receive text,
			// and anything else gives the consumer-side send text.
			if("provider".equals(protocol)) {
				builder.append("P端接受信息成功，SDK内部流水:");
				builder.append(invocation.getGlobalSequence());
				builder.append("接受信息上下文:\n");
			} else {
				builder.append("C端发送报文序列号:");
				builder.append(invocation.getGlobalSequence());
				builder.append("发送信息上下文:\n");
			}
			Object[] objs = invocation.getArguments();
			for(Object obj : objs){
				builder.append(getValue(obj));
			}
			logger.debug(builder.toString());
		}
		// The start time is taken before the downstream call, so the elapsed time covers
		// everything after this filter.
		final long begin = System.currentTimeMillis();
		final long timeout = ctx.getTimeout();
		try {
			Result result = invoker.invoke(invocation, ctx);
			if (result instanceof AsyncResult) {
				AsyncResult asyncResult = (AsyncResult) result;
				asyncResult.addListener(new IFutureListener() {
					@Override
					public void operationCompleted(IFuture future) throws Exception {
						// For async calls the elapsed time is measured when the future completes,
						// not when invoke returns.
						logResult(begin, timeout, invocation, (Result) future);
					}

				});
			}
			else {
				logResult(begin, timeout, invocation, result);
			}
			return result;
		} catch (RemotingException ex) {
			// The failure is logged in the same elapsed-time format as a normal result before the
			// original exception propagates.
			Result result = MessageFactory.Helper.createFailed(invocation.getGlobalSequence(), ex);
			logResult(begin, timeout, invocation, result);
			throw ex;
		} catch (RuntimeException ex) {
			Result result = MessageFactory.Helper.createFailed(invocation.getGlobalSequence(), ex);
			logResult(begin, timeout, invocation, result);
			throw ex;
		} catch (Error ex) {
			Result result = MessageFactory.Helper.createFailed(invocation.getGlobalSequence(), ex);
			logResult(begin, timeout, invocation, result);
			throw ex;
		}

	}

	// Null becomes a single space, byte arrays are decoded with the platform default charset, and
	// anything else uses toString.
	private String getValue(Object obj){
		if(obj == null){
			return " ";
		}
		if(obj instanceof byte[]){
			return new String((byte[])obj);
		}
		return obj.toString();
	}

	public void logResult(long begin, long timeout, Invocation invocation, Result result) {
		// Elapsed milliseconds since begin: a begin of 1000 and a current time of 1250 give 250.
		long time = System.currentTimeMillis() - begin;

		// A timeout event is printed to standard error whatever the log level, and logging then
		// goes on to the success or exception branch below.
		if (result.getEventType() == ResultEventType.TIMEOUT) {
			System.err.println("SDK内部流水(超时)：" + invocation.getGlobalSequence() + "，耗时：" + time + "毫秒, 内容：" + result);
		}

		boolean isException = result.hasException();
		if (!isException) {
			// Debug adds the attachments, the inline container and the returned value; with only
			// info enabled, just the sequence and elapsed time are written.
			if (logger.isDebugEnabled()) {
				StringBuilder builder = new StringBuilder();
				builder.append("SDK内部流水:");
				builder.append(invocation.getGlobalSequence());
				builder.append(", 总耗时：");
				builder.append(time);
				builder.append("毫秒，");
				builder.append("附件：");
				builder.append(result.getAttachments());
				builder.append("，内联容器：");
				builder.append(result.getInline());
				builder.append(", ");
				Object obj = result.getValue();
				builder.append("成功处理，返回数据 :\n ");
				builder.append(getValue(obj));
				logger.debug(builder.toString());
			}
			else if (logger.isInfoEnabled()) {
				StringBuilder builder = new StringBuilder();
				builder.append("SDK内部流水:");
				builder.append(invocation.getGlobalSequence());
				builder.append(", 总耗时：");
				builder.append(time);
				builder.append("毫秒，成功处理");
				logger.info(builder.toString());
			}
		}
		else if (logger.isWarnEnabled()){
			// Failed results are logged at warn with the exception's detailed string.
			StringBuilder builder = new StringBuilder();
			builder.append("SDK内部流水(异常):");
			builder.append(invocation.getGlobalSequence());
			builder.append(", 总耗时：");
			builder.append(time);
			builder.append("毫秒，");
			builder.append("回应信息异常,异常信息为 : ");
			builder.append(ExceptionUtils.toDetailString(result.getException()));
			logger.warn(builder.toString());
		}
	}

}
