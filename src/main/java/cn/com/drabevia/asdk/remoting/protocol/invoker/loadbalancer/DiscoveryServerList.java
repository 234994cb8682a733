/*
 * Builds the server list for a Netflix load balancer by asking a DiscoveryClient for the provider
 * URIs registered under a key and protocol, then turning each URI into a server through the
 * subclass hook toServer. The initial list and the updated list are built the same way, so every
 * refresh queries discovery again and nothing is cached between calls.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.netflix.loadbalancer.AbstractServerList;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 从注册中心获取服务
 *
 * @param <T> 注册中心实例
 */
public abstract class DiscoveryServerList<T extends Server> extends AbstractServerList<T> {
	private final static Logger logger = LoggerFactory.getLogger(DiscoveryServerList.class);
	private String key;
	private String protocol;
	private DiscoveryClient discovery;

	public DiscoveryServerList(DiscoveryClient discovery, String key, String protocol) {
		this.discovery = discovery;
		this.key = key;
		this.protocol = protocol;
	}

	@Override
	public List<T> getInitialListOfServers() {
		return buildHubDevice();
	}

	/**
	 * Returns a new list on each call. An empty provider set logs the key at debug level and
	 * returns an empty list, not null.
	 */
	private List<T> buildHubDevice() {
		List<T> logicdevicelist = new ArrayList<>();
		Set<URI> providers = discovery.getInstances(key, protocol);
		if (providers.isEmpty()) {
			logger.debug(String.format("场景[%s]没有可用的提供者", key));
			return logicdevicelist;
		}
		for (URI uri : providers) {
			T logicdevice = toServer(uri);
			logicdevicelist.add(logicdevice);
		}
		return logicdevicelist;
	}

	/**
	 * Maps one discovered URI to the concrete server type. It is called once per provider, in the
	 * set's iteration order.
	 */
	protected abstract T toServer(URI uri);

	@Override
	public List<T> getUpdatedListOfServers() {
		return buildHubDevice();
	}

}
