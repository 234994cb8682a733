/*
 * Supplies `Registry` instances through the generic `AbstractFactory`, translating its errors into
 * `RegistryException` and using the URI's registry key as the lookup key.
 */
package cn.com.drabevia.asdk.registry;

import cn.com.drabevia.asdk.common.AbstractFactory;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.exception.SDKException;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.core.registry.RegistryFactory;

public abstract class AbstractRegistryFactory
        extends AbstractFactory<Registry> implements RegistryFactory{

    @Override
    public Registry getRegistry(URI uri) throws RegistryException {
        try {
            return get(uri);
        } catch (SDKException e) {
            // A `RegistryException` is rethrown unchanged. Any other `SDKException` is wrapped
            // using only its cause.
            if (e instanceof RegistryException) {
                throw (RegistryException) e;
            } else {
                throw new RegistryException(e.getCause());
            }
        }
    }
    @Override
    public Registry getRegistry() throws RegistryException {
        return get();
    }

    @Override
    protected String toKey(URI uri) {
        // This is the key the base factory uses for the URI.
        return uri.toRegistryKey();
    }
}
