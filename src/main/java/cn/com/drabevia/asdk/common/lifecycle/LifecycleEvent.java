package cn.com.drabevia.asdk.common.lifecycle;

/**
 * <pre>
 * 生命周期事件
 * 
 * 说明：状态变更时传给{@link ILifecycleListener}，携带变更后的状态。
 * </pre>
 */
public class LifecycleEvent {

	/** 变更后的状态 */
	private final LifecycleState state;

	public LifecycleEvent(LifecycleState state) {
		this.state = state;
	}

	/**
	 * @return 触发本事件的状态（已经是对象的当前状态）
	 */
	public LifecycleState getState() {
		return state;
	}
}
