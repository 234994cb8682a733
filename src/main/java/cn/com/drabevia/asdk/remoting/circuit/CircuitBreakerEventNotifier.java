package cn.com.drabevia.asdk.remoting.circuit;

/**
 * <p>Title: 熔断监听器<／p>
 */
public interface CircuitBreakerEventNotifier {
	// 预留
}
