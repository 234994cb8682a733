/*
 * Outcome of an RPC result carrying a numeric type: isCounter holds for all three constants,
 * isMaxUpdater only for TIMEOUT.
 */
package cn.com.drabevia.asdk.remoting;

/**
 * Description:rpc请求结果的事件类型
 * 
 */
public enum ResultEventType {
	/** 成功请求 **/
	SUCCESS(0),
	/** 错误请求 **/
	FAILURE(1),
	/** 超时请求 **/
	TIMEOUT(2);

	private final int type;

	private ResultEventType(int type) {
		this.type = type;
	}

	/**
	 * 是否支持累计计数
	 * 
	 * @return
	 */
	public boolean isCounter() {
		return type == 0 || type == 1 || type == 2;
	}

	/**
	 * 是否支持最大值统计
	 * 
	 * @return
	 */
	public boolean isMaxUpdater() {
		return type == 2;
	}

}
