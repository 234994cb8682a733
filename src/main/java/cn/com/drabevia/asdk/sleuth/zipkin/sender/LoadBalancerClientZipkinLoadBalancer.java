/*
 * Resolves the Zipkin endpoint URI. The host part of the configured base URL is used as the name
 * passed to the load-balance client. A chosen instance replaces the whole base URL with its own
 * host and port; otherwise the base URL is returned unchanged.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.sender;

import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.sleuth.zipkin.ZipkinLoadBalancer;
import cn.com.drabevia.asdk.sleuth.zipkin.ZipkinProperties;
import cn.com.drabevia.asdk.sleuth.zipkin.core.ServiceInstance;

import java.net.URI;

class LoadBalancerClientZipkinLoadBalancer implements ZipkinLoadBalancer {

	private final LoadBalanceClient loadBalancerClient;

	private final ZipkinProperties zipkinProperties;

	LoadBalancerClientZipkinLoadBalancer(LoadBalanceClient loadBalancerClient, ZipkinProperties zipkinProperties) {
		this.loadBalancerClient = loadBalancerClient;
		this.zipkinProperties = zipkinProperties;
	}

	@Override
	public URI instance() {
		if (loadBalancerClient != null) {
			URI uri = URI.create(zipkinProperties.getBaseUrl());
			String host = uri.getHost();
			// The result of choose is cast to ServiceInstance, and a null choice falls through to
			// the base URL below.
			ServiceInstance instance = (ServiceInstance) loadBalancerClient.choose(host);
			if (instance != null) {
				return URI.create(String.format("http://%s:%s", instance.getHost(),
						instance.getPort()));
			}
		}
		// Fallback used when no client was supplied or no instance was chosen.
		return URI.create(zipkinProperties.getBaseUrl());
	}
}
