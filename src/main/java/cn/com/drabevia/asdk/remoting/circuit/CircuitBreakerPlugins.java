/*
 * Provides one shared plugin registry, built eagerly when the class loads, whose event notifier
 * accessor returns null.
 */
package cn.com.drabevia.asdk.remoting.circuit;

/**
 * <p>Title: 熔断器插件注册器<／p>
 */
public class CircuitBreakerPlugins {

	/**
	 * 单例模式实现CircuitBreakerPlugins
	 */
	private static final CircuitBreakerPlugins INSTANCE = create();
	
	/**
	 * @return CircuitBreakerPlugins
	 */
	public static CircuitBreakerPlugins getInstance() {
		// Every call returns the same instance.
		return INSTANCE;
	}

	private static CircuitBreakerPlugins create() {
		return new CircuitBreakerPlugins();
	}
	
	/**
     * 获取事件通知器,当前未提供实现
     *
     * @return 始终为null
     */
    public CircuitBreakerEventNotifier getEventNotifier() {
    	return null;
    }
	
}
