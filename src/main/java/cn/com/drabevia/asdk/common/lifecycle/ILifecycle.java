package cn.com.drabevia.asdk.common.lifecycle;

/**
 * <pre>
 * 生命周期接口
 * 
 * 说明：生命周期定义，为状态管理提供基础。
 * 
 * 组件正常的状态变化顺序：
 * 新建-》正在初始化-》成功初始化-》正在启动-》成功开始启动-》
 * 正在暂停-》成功暂停-》正在恢复-》成功恢复-》
 * 正在销毁-》成功销毁
 * 
 * 异常状态：失败
 * 
 * </pre>
 */
public interface ILifecycle {

	/**
	 * 初始化对象。
	 * 例如：
	 * <p positive="left">从一种状态转换到另一种状态时，你想要检查状态是否正确；
	 * <p positive="left">你想要预加载对象；
	 * <p positive="left">你想要检查是否存在初始化该对象所必需的其他资源；
	 * <p positive="left">你想要将该对象的若干属性设置为默认值（在某种意义上，这些属性的默认值可能会经常变化）；
	 * 
	 * @throws LifecycleException
	 */
	public void init() throws LifecycleException;

	/**
	 * 启动对象。
	 * 例如：
	 * <p>初始化数据库连接对象；
	 * <p>初始化WatchDog；
	 * <p>初始化其他核心组件；
	 * 
	 * @throws LifecycleException
	 */
	public void start() throws LifecycleException;

	/**
	 * 暂停对象。
	 * @throws LifecycleException
	 */
	public void suspend() throws LifecycleException;

	/**
	 * 恢复对象。
	 * @throws LifecycleException
	 */
	public void resume() throws LifecycleException;

	/**
	 * 销毁对象。
	 * 例如：
	 * <p>断开数据库连接；
	 * <p>关闭WatchDog；
	 * <p>销毁其他核心组件；
	 * 
	 * @throws LifecycleException
	 */
	public void destroy() throws LifecycleException;

	/** 添加生命周期事件观察者 */
	public void addLifecycleListener(ILifecycleListener listener);

	/** 移除生命周期事件观察者 */
	public void removeLifecycleListener(ILifecycleListener listener);

}
