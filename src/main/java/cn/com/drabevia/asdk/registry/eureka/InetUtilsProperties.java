package cn.com.drabevia.asdk.registry.eureka;

/**
 * Settings of {@link InetUtils}.
 */
public class InetUtilsProperties {

	/** How long a host name lookup may take before the address stands for the name. */
	private int timeoutSeconds = 1;

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}
}
