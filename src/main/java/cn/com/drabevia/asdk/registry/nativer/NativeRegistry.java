package cn.com.drabevia.asdk.registry.nativer;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.asdk.registry.AbstractRegistry;

public class NativeRegistry extends AbstractRegistry {

	public NativeRegistry(URI registerUri) {
		super(registerUri);
	}
	@Override
	protected AbstractDiscovery doRegister(URI uri, HealthIndicator healthIndicator) throws RegistryException {
		// Started here so the provider list is parsed at registration.
		// The providers are this registry's own: a backup registry's are not the master's.
		NativeDiscovery discovery = new NativeDiscovery(uri, uri().getParameter(Constants.REGISTRY_NATIVE_KEY));
		try {
			discovery.start();
		} catch (LifecycleException e) {
			// Lifecycle failures surface as RegistryException with the cause kept.
			throw new RegistryException(e.getMessage(), e);
		}
		return discovery;
	}

	@Override
	protected void doUnregister(URI uri) throws RegistryException {
		// NOP
	}

}
