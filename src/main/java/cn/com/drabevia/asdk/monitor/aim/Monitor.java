package cn.com.drabevia.asdk.monitor.aim;

/**
 * Sends the monitoring records of calls to a monitoring system.
 * @see MonitorFactory
 */
public interface Monitor {

	/**
	 * 发送一条监控记录
	 * @param data the record, a Map of its fields
	 */
	void send(Object data);

	/**
	 * 关闭监控连接
	 */
	void close();
}
