package cn.com.drabevia.asdk.registry.eureka;

import com.netflix.discovery.DefaultEurekaClientConfig;

import java.util.Arrays;
import java.util.List;

/**
 * Eureka client settings: eureka-client's defaults, with the server URLs and the registration
 * switch set in code.
 */
public class EurekaClientConfigBean extends DefaultEurekaClientConfig {

	private List<String> serviceUrls;

	private boolean registerWithEureka = true;

	/**
	 * Comma-separated server URLs, such as "http://127.0.0.1:8761/eureka/".
	 */
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrls = Arrays.asList(serviceUrl.trim().split("\\s*,\\s*"));
	}

	public void setRegisterWithEureka(boolean registerWithEureka) {
		this.registerWithEureka = registerWithEureka;
	}

	@Override
	public List<String> getEurekaServerServiceUrls(String zone) {
		return serviceUrls != null ? serviceUrls : super.getEurekaServerServiceUrls(zone);
	}

	@Override
	public boolean shouldRegisterWithEureka() {
		return registerWithEureka;
	}
}
