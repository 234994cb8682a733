/*
 * Builds and holds a client-side proxy for one remote service interface, configured through fluent
 * setters. get() calls start() when no proxy exists yet. initInternal flattens the first protocol
 * config and its application, registry, configuration, sleuth, ssl, load-balance and
 * proxy-registry SSL settings into one prefixed string map. It then builds a consumer URI, asks
 * the protocol engine to refer an invoker and wraps that invoker in a proxy. destroyInternal
 * unrefers the invoker on each protocol's engine and clears both references, and an optional
 * signal hook calls destroy on termination. The initialized and destroyed flags keep setup and
 * teardown from running twice.
 */
package cn.com.drabevia.asdk.config.consumer;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.SignalHook;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.Version;
import cn.com.drabevia.asdk.common.annotation.Parameter;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.support.Defaults;
import cn.com.drabevia.asdk.common.util.NetUtils;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.config.AbstractConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.ProxyRegistrySSLConfig;
import cn.com.drabevia.asdk.core.ProtocolEngine;
import cn.com.drabevia.asdk.core.ProxyFactory;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * T is the type handed back by get(); the proxy factory's result is cast to it without a check, so
 * T must match the configured interface.
 */
public class ReferenceConfig<T> extends AbstractConfig {

    private static final long serialVersionUID = 3649020520222886991L;

    protected Integer timeout;

    protected String group;

    protected String document;

    protected String token;

    protected List<ProtocolConfig> protocols;

    protected String protocol;

    private String directUrl;

    /**
     * Within this class, lazy only chooses which messages initInternal logs after the proxy is
     * built.
     */
    private boolean lazy = Boolean.FALSE;

    protected boolean async;

    private String interfaceName;

    private Class<?> serviceClass;

    /**
     * Maps a method's simple name to its version; getMethodVersion falls back to "1.0.0" for
     * missing or blank entries, and the same map is passed to the proxy factory.
     */
    private Map<String, String> methodVersion;

    /**
     * When true, initInternal skips describing interface methods; setInterface turns it on for
     * interfaces assignable to GenericReference.
     */
    private boolean generic;

    private transient volatile boolean initialized;

    private transient volatile boolean destroyed;

    /**
     * ref and invoker are written by createProxy during init and nulled by destroyInternal;
     * volatile lets unsynchronized readers such as getURI see those writes.
     */
    private transient volatile T ref;

    private transient volatile Invoker<?, ?> invoker;

    /**
     * 服务码
     */
    private String service;

    private String version;

    /**
     * The proxy factory is resolved once per instance, at construction, by the "jdk" key.
     */
    private ProxyFactory proxyFactory = ServiceLoader.getServiceLoader(ProxyFactory.class)
            .getAdaptiveService( "jdk" );

    /**
     * Used by setServiceInterface to load the interface by name; a null loader falls back to the
     * thread's context class loader.
     */
    private ClassLoader loader;

    /**
     * Copied into the parameter map before anything else in initInternal, so any later entry with
     * the same key replaces a user value.
     */
    protected Map<String, String> apendParam = new HashMap<String, String>();

    private BalanceConfig balance = new BalanceConfig();

    private ProxyRegistrySSLConfig proxyRegistrySSLConfig = new ProxyRegistrySSLConfig();

    public ReferenceConfig() {
        this(null);
    }


    /**
     * Registered only when the application asks for shutdown by signal; a LifecycleException from
     * destroy is printed rather than rethrown.
     */
    private Runnable shutdownHook = new Runnable() {

        @Override
        public void run() {
            try {
                destroy();
            } catch (LifecycleException e) {
                e.printStackTrace();
            }
        }
    };

    public ReferenceConfig(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Synchronized, so concurrent first calls start the reference once; a LifecycleException from
     * start() is rethrown unchecked, and any call after destruction fails.
     */
    @Parameter(excluded = true)
    public synchronized T get() {
        if (destroyed) {
            throw new IllegalStateException( "Already destroyed!" );
        }
        if (ref == null) {
            try {
                start();
            } catch (LifecycleException e) {
                throw new RuntimeException( e );
            }
        }
        return ref;
    }

    @Override
    protected synchronized void destroyInternal() throws LifecycleException {
        // With no proxy yet, returns without marking destroyed, so a later get() can still start
        // the reference.
        if (ref == null) {
            return;
        }
        if (destroyed) {
            return;
        }
        destroyed = true;
        try {
            List<ProtocolConfig> protocols = this.protocols;
            // A null or empty protocol list returns here, inside the try, before invoker and ref
            // are cleared and before super.destroyInternal runs.
            if (protocols == null || protocols.size() == 0) {
                return;
            }
            for (ProtocolConfig protocolConfig : protocols) {
                protocolConfig.getApplication().getEngine().unRefer( invoker );
            }
        } catch (Throwable t) {
            logger.warn( "Unexpected err when destroy invoker of ReferenceConfig(" + this.directUrl + ").", t );
        }
        invoker = null;
        ref = null;
        if (logger.isInfoEnabled()) {
            logger.info( "消费下线成功!" );
        }
        super.destroyInternal();
    }

    @Override
    protected void initInternal() throws LifecycleException {
        if (initialized) {
            return;
        }
        // Set before the interface check, so if that check throws, a second init call returns at
        // once instead of retrying.
        initialized = true;
        if (this.serviceClass == null) {
            throw new IllegalStateException( "reference interface interface not allow null!" );
        }

        Map<String, String> map = new HashMap<String, String>();
        if (apendParam != null && apendParam.size() != 0) {
            map.putAll( apendParam );
        }
        // These fixed entries are put after the appended parameters and override any matching
        // keys.
        map.put( Constants.COMMON_DYNAMIC_KEY.name(), "true" );
        map.put( "sdkversion", Version.getVersion() );
        map.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        if (Version.getPid() > 0) {
            map.put( "pid", String.valueOf( Version.getPid() ) );
            if (logger.isDebugEnabled()) {
                logger.debug( "启动JVM进程PID为:" + Version.getPid() );
            }
        }
        List<ProtocolConfig> protocols = getProtocols();
        // Only the first protocol is used; a null or empty list makes initialization fail here, so
        // one must be set first, for example through setProtocol.
        ProtocolConfig protocol = protocols.get( 0 );
        String host = protocol.getHost();
        // An unusable configured host is replaced by one found from the protocol's network
        // interface; if that is still unusable, init only warns and continues.
        if (NetUtils.isInvalidLocalHost( host )) {
            host = NetUtils.getLocalHost( protocol.getNetworkInterface() );
        }
        if (NetUtils.isInvalidLocalHost( host )) {
            logger.warn( "当前IP地址为无效IP : " + host );
        }
        protocol.setHost( host );
        Integer port = protocol.getPort();
        // A null or zero port becomes a random port; host and port are written back to the shared
        // protocol config so createProxy builds the URI from them.
        if (port == null || port == 0) {
            port = NetUtils.getRandomPort();
        }
        protocol.setPort( port );
        // Each settings object is flattened under its own prefix, then defaults are added for that
        // prefix.
        appendParameters( map, protocol.getApplication(), "application." );
        Defaults.appendDefault( map, "application.", true );
        appendParameters( map, protocol.getRegistry(), "registry." );
        // Backup registries go in as one combined value, stored only when it has text.
        String othersReg = appendParametersMap( protocol.getBackupRegistries(), "registry." );
        if (StringUtils.hasText( othersReg )) {
            map.put( Constants.REGISTRY_OTHERS_KEY.name(), othersReg );
        }
        Defaults.appendDefault( map, "registry.", true );
        appendParameters( map, protocol.getConfiguration(), "configuration." );
        Defaults.appendDefault( map, "configuration.", true );
        appendParameters( map, protocol.getSleuthConfig(), "sleuth." );
        Defaults.appendDefault( map, "sleuth.", true );
        appendParameters( map, protocol.getSsl(), "ssl." );
        Defaults.appendDefault( map, "ssl.", true );
        appendParameters( map, protocol, "protocol." );
        Defaults.appendDefault( map, "protocol.", true );
        appendParameters( map, balance, "loadbalance." );
        Defaults.appendDefault( map, "loadbalance.", true );
        appendParameters( map, proxyRegistrySSLConfig, "proxyRegistrySsl." );
        Defaults.appendDefault( map, "proxyRegistrySsl.", true );
        // This reference's own getters are added without a prefix, followed by the consumer
        // defaults.
        appendParameters( map, this );
        Defaults.appendDefault( map, "consumer.", false );

        if (!generic) {
            appendInterfaceMethod( map, serviceClass, version );
        }

        if (logger.isDebugEnabled()) {
            logger.debug( "服务端发布是否泛化模式:" + generic );
            logger.debug( "服务端发布是否异步模式:" + async );
        }
        // createProxy also stores the invoker on this instance, which getURI and shutdownOutput
        // rely on.
        ref = createProxy( protocol.getApplication().getEngine(), protocol, map );
        if (logger.isInfoEnabled() && !isLazy()) {
            logger.info( "消费订阅上下文为:" + map );
            logger.info( "消费订阅成功!" );
        } else if (logger.isInfoEnabled() && isLazy()) {
            logger.info( "消费者延迟加载，初始化只发布，不订阅!" );
            logger.info( "消费发布上下文为:" + map );
            logger.info( "消费发布成功!" );
        }
        // The hook is registered only after the proxy is created, so an init that fails earlier
        // leaves no hook.
        if (protocol.getApplication().isShutdownBySignal()) {
            SignalHook.addTermHook( shutdownHook );
        }
        super.initInternal();
    }

    @SuppressWarnings({"unchecked"})
    private T createProxy(ProtocolEngine engine, ProtocolConfig protocol, Map<String, String> map) {
        // The URI carries the "consumer" scheme, the protocol name, the host and port resolved in
        // initInternal, and the whole parameter map.
        URI uri = new URI( "consumer", protocol.getName(), protocol.getHost(), protocol.getPort(), map );
        Invoker<?, ?> invoker = engine.refer( serviceClass, uri );
        this.invoker = invoker;
        T t = (T) proxyFactory.getProxy( invoker, serviceClass, methodVersion );
        if (logger.isInfoEnabled()) {
            logger.info( "服务创建代理成功，代理对象为: " + t );
        }
        return t;
    }

    @Override
    protected String getMethods(Class<?> clazz, String version) {
        // Produces "name/version=m(version:v),..."; for interface com.x.Foo, version "2.0",
        // methods a and b and methodVersion {a=1.1}, the result is
        // "com.x.Foo/2.0=a(version:1.1),b(version:1.0.0)", with methods in the order
        // Class.getMethods returns them.
        StringBuilder builder = new StringBuilder();
        String clazzName = clazz.getName();
        builder.append( clazzName );
        builder.append( "/" );
        builder.append( version );
        builder.append( "=" );
        Method[] methods = clazz.getMethods();
        Integer size = methods.length;
        for (Integer i = 0; i < size; i++) {
            Method method = methods[i];
            String name = method.getName();
            builder.append( name );
            builder.append( "(version:" );
            builder.append( getMethodVersion( method ) );
            builder.append( ")" );
            // A comma goes between entries only, never after the last method.
            if (i != (size - 1)) {
                builder.append( "," );
            }
        }
        return builder.toString();
    }

    @Override
    public String getMethodVersion(Method method) {
        String ver = null;
        if (methodVersion != null) {
            ver = methodVersion.get( method.getName() );
        }
        if (StringUtils.isBlank( ver )) {
            ver = "1.0.0";
        }
        return ver;
    }

    public String getServiceInterface() {
        return interfaceName;
    }

    public ReferenceConfig<T> setServiceInterface(String interfaceName) {
        // A null name is ignored; otherwise the name is stored and, only if no class is set yet,
        // loaded and initialized, with a missing class rethrown as IllegalStateException.
        if (interfaceName == null) {
            return this;
        }
        this.interfaceName = interfaceName;

        ClassLoader loader = this.loader;
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        if (serviceClass == null) {
            try {
                serviceClass = Class.forName( interfaceName, true, loader );
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException( e.getMessage(), e );
            }
        }
        return this;
    }

    @Parameter(excluded = true)
    public Class<?> getInterface() {
        return serviceClass;
    }

    /**
     * The name is filled only when unset, and generic is only ever switched on here, never back
     * off.
     */
    public ReferenceConfig<T> setInterface(Class<?> interfaceClass) {
        this.serviceClass = interfaceClass;
        if (interfaceClass != null && interfaceName == null) {
            interfaceName = interfaceClass.getName();
        }
        if (interfaceClass != null && GenericReference.class.isAssignableFrom( interfaceClass )) {
            generic = true;
        }
        return this;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public ReferenceConfig<T> setTimeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.COMMON_VERSION_KEY, def = "1.0.0")
    public String getVersion() {
        return version;
    }

    public ReferenceConfig<T> setVersion(String version) {
        this.version = version;
        return this;
    }

    public boolean isAsync() {
        return async;
    }


    public String getGroup() {
        return group;
    }

    public ReferenceConfig<T> setServiceGroup(String group) {
        this.group = group;
        return this;
    }

    public String getDocument() {
        return document;
    }

    public ReferenceConfig<T> setDocument(String document) {
        this.document = document;
        return this;
    }

    public String getToken() {
        return token;
    }

    public ReferenceConfig<T> setToken(String token) {
        this.token = token;
        return this;
    }

    @Parameter(excluded = true)
    public List<ProtocolConfig> getProtocols() {
        return protocols;
    }

    public ReferenceConfig<T> setProtocol(ProtocolConfig protocol) {
        // Wraps the single config in a fixed-size list, so the protocol list cannot be grown
        // afterwards.
        protocols = Arrays.asList( protocol );
        return this;
    }

    public String getProtocol() {
        return protocol;
    }

    public ReferenceConfig<T> setProtocolName(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public boolean getGeneric() {
        return generic;
    }

    public void setGeneric(boolean generic) {
        this.generic = generic;
    }

    public ReferenceConfig<T> setAppendParam(Map<String, String> apendParam) {
        this.apendParam = apendParam;
        return this;
    }

    public ReferenceConfig<T> addAppendParam(String key, String value) {
        // Writes into whatever map is currently held, by default the HashMap created with this
        // object.
        this.apendParam.put( key, value );
        return this;
    }


    public ReferenceConfig<T> setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public void setMethodVersion(HashMap<String, String> methodVersion) {
        this.methodVersion = methodVersion;
    }


    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    /**
     * Needs an invoker, so it works only after init and before destroy.
     */
    public URI getURI() {
        return invoker.getURI();
    }

    @Parameter(key = Constants.PARAMETERS.COMMON_SERVICE_KEY)
    public String getService() {
        return service;
    }

    /**
     * The field is assigned before checkNotNull runs, so it keeps the value even if the check
     * throws.
     */
    public ReferenceConfig<T> setService(String serviceCode) {
        this.service = serviceCode;
        checkNotNull( service );
        return this;
    }

	public BalanceConfig getBalance() {
		return balance;
	}

	/**
	 * A null argument is ignored, keeping the existing balance config.
	 */
	public ReferenceConfig<T> setBalance(BalanceConfig balance) {
		if(balance!=null)
		  this.balance = balance;
		return this;
	}

    public ProxyRegistrySSLConfig getProxyRegistrySSLConfig() {
        return proxyRegistrySSLConfig;
    }

    /**
     * A null argument is ignored, keeping the existing proxy-registry SSL config.
     */
    public ReferenceConfig<T> setProxyRegistrySSLConfig(ProxyRegistrySSLConfig proxyRegistrySSLConfig) {
        if(proxyRegistrySSLConfig!=null)
            this.proxyRegistrySSLConfig = proxyRegistrySSLConfig;
        return this;
    }


    /**
     * Delegates to the invoker, so it needs init to have run and destroy not to have cleared it.
     */
    public void shutdownOutput() {
        invoker.shutdownOutput();
    }


}
