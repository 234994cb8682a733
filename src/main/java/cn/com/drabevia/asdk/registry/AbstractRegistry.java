/*
 * Keeps one `AbstractDiscovery` per registered URI. The subclass creates it through `doRegister`,
 * and it is destroyed on `unregister` or when the registry is destroyed. `register` and
 * `unregister` are serialized by a write lock. `register` returns the existing client for a URI
 * already in the map; otherwise it calls `doUnregister` before `doRegister`. `close` delegates to
 * the lifecycle `destroy`.
 */
package cn.com.drabevia.asdk.registry;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractRegistry extends DefaultLifecycle implements Registry{

    private static final Logger logger = LoggerFactory.getLogger(AbstractRegistry.class);

    private final URI registeredURI;

    // 注册列表
    private final Map<URI, AbstractDiscovery> registeredURIs = new ConcurrentHashMap<URI, AbstractDiscovery>();
    
    // 注册锁
    private ReadWriteLock _registerlock_ = new ReentrantReadWriteLock(false);
    
    public AbstractRegistry(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("服务注册中心地址为空!");
        }
        this.registeredURI = uri;
    }
    
    @Override
    protected void startInternal() throws LifecycleException {
    	super.startInternal();
    }

    @Override
	protected void destroyInternal() throws LifecycleException {
		// Each client is destroyed in turn. A failure is logged and the loop continues, so one
		// broken client does not stop the rest or the parent's destroy.
		for(DiscoveryClient client : registeredURIs.values()) {
			try {
				client.destroy();	
			}	catch(Exception e) {
				logger.warn("注销服务发现实例失败", e);
			}
		}
	
		super.destroyInternal();
	}

	@Override
	public void close() throws IOException {
		try {
			destroy();
		} catch (LifecycleException e) {
			// Lifecycle failures surface as `IOException` to `close` callers.
			throw new IOException(e);
		}
	}

	/**
     * 服务订阅
     * @param uri 订阅
     * @param healthIndicator
     * @throws RegistryException 
     */
    @Override
    public final DiscoveryClient register(URI uri, HealthIndicator healthIndicator) throws RegistryException {
        if (uri == null) {
            throw new IllegalArgumentException("register uri == null");
        }
        try {
        	_registerlock_.writeLock().lock();
        	AbstractDiscovery client = registeredURIs.get(uri);
        	// A repeat registration returns the same instance, and the second call's health
        	// indicator is ignored.
        	if(client != null) return client;
        	
        
            if (logger.isInfoEnabled()) {
                logger.info("Register: " + uri);
            }
            
            // Clears any leftover subclass-side registration for this URI before creating a new
            // one.
            doUnregister(uri);
            client = doRegister(uri, healthIndicator);
            // The client is stored only after `doRegister` returns, so an exception leaves the map
            // unchanged.
            registeredURIs.put(uri, client);
            return client;
        } finally {
        	_registerlock_.writeLock().unlock();
        }
    }

    abstract protected AbstractDiscovery doRegister(URI uri, HealthIndicator healthIndicator) throws RegistryException;

    /**
     * 取消服务订阅
     *
     * @param uri
     * @throws RegistryException
     */
    @Override
    public final void unregister(URI uri) throws RegistryException {
        try {
        	_registerlock_.writeLock().lock();
        	if (uri == null) {
                throw new IllegalArgumentException("Unregister uri == null");
            }
            if (logger.isInfoEnabled()) {
                logger.info("Unregister: " + uri);
            }
            // Runs even when the URI was never registered here.
            doUnregister(uri);
            // The entry is removed before destroy, so it stays removed even if destroy fails.
            AbstractDiscovery discovery = registeredURIs.remove(uri);
            if(discovery != null) {
            	try {
					discovery.destroy();
				} catch (LifecycleException e) {
					// The lifecycle error is rethrown as a `RegistryException`.
					throw new RegistryException(e);
				}
            }
        } finally {
        	_registerlock_.writeLock().unlock();
        }
    }

    abstract protected void doUnregister(URI uri) throws RegistryException;


    protected URI uri() {
        return registeredURI;
    }
}
