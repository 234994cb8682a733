/*
 * Creates a NativeRegistry bound to the given registry address, and releases nothing when a
 * registry is destroyed.
 */
package cn.com.drabevia.asdk.registry.nativer;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.registry.AbstractRegistryFactory;

public class NativeRegistryFactory extends AbstractRegistryFactory{

	@Override
	protected void destoryClient(Registry registry) {
		//NOP
	}

	@Override
	protected Registry createClient(URI uri) throws Exception {
		return new NativeRegistry(uri);
	}

}
