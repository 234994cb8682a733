package cn.com.drabevia.asdk.common.lifecycle;

/**
 * <pre>
 * 生命周期事件观察者（观察者模式，监听器）
 * 
 * 说明：监听生命周期事件，自定义操作和行为。
 * </pre>
 */
public interface ILifecycleListener {

	/**
	 * 生命周期事件处理方法。
	 * 
	 * @param event 生命周期事件（如：start）
	 */
	public void lifecycleEvent(LifecycleEvent event);

}
