/*
 * Creates a new MeshRegistry for each client without reading the address, and releases nothing
 * when a client is destroyed.
 */
package cn.com.drabevia.asdk.registry.mesh;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.registry.AbstractRegistryFactory;

public class MeshRegistryFactory extends AbstractRegistryFactory {

	@Override
	protected void destoryClient(Registry registry) {
		// NOP
	}

	@Override
	protected Registry createClient(URI uri) throws Exception {
		return new MeshRegistry();
	}

}
