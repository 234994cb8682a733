/*
 * Registry that hands each registration a new MeshDiscovery for the given address. Unregistering
 * and closing do nothing, so no state is kept between calls.
 */
package cn.com.drabevia.asdk.registry.mesh;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;

import java.io.IOException;

public class MeshRegistry extends DefaultLifecycle implements Registry{

	@Override
	public DiscoveryClient register(URI uri, HealthIndicator healthIndicator) throws RegistryException {
		// A new discovery is created on every call, so repeated registrations of the same address
		// share no cache.
		return new MeshDiscovery(uri, healthIndicator);
	}

	@Override
	public void unregister(URI uri) throws RegistryException {
		//NOP
	}

	@Override
	public void close() throws IOException {
		//NOP
	}

	
}
