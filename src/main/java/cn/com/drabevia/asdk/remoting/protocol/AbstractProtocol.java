/*
 * Keeps the live invokers of a protocol in two concurrent maps and hands transport work to
 * subclass hooks (doInit, doExport, doRefer, doUnExport, doUnRefer, unRegisterService). Providers
 * are keyed by the URI's service-token parameter and consumers by the URI's service key. init must
 * run first: it stores the configuration center and registry, starts the lifecycle, runs doInit
 * and registers a runtime-config monitor. export rejects a duplicate key, attaches runtime config,
 * registers invocation mappings for the invoker's interfaces and stores the subclass's result,
 * while refer does the same for consumers. destroyInternal tears everything down, and
 * resolveInvocation turns a proxy call into an outgoing Invocation.
 */
package cn.com.drabevia.asdk.remoting.protocol;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.ShutDownHook;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Scenario;
import cn.com.drabevia.asdk.common.annotation.Service;
import cn.com.drabevia.asdk.common.annotation.Version;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleState;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.monitor.Monitors;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.InvocationMappingRegistry;
import cn.com.drabevia.asdk.core.remoting.InvocationMetadata;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.remoting.protocol.monitor.RuntimeConfigMonitor;
import cn.com.drabevia.asdk.remoting.service.GenericReference;
import cn.com.drabevia.asdk.remoting.service.GenericService;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 抽象多方协议实现
 * 
 * 
 *
 * @param <CONTEXT>
 */
@SuppressWarnings("unchecked")
public abstract class AbstractProtocol<CONTEXT extends IContext> extends DefaultLifecycle implements Protocol<CONTEXT> {
	/**
	 * 服务日志处理器
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 处理方法到处理器的映射集合。
	 */
	protected InvocationMappingRegistry mappingRegistry = 
			ServiceLoader.getServiceLoader(InvocationMappingRegistry.class).getAdaptiveService(System.getProperty("invocation_registry_type", "true"));

	/**
	 * 消息工厂
	 */
	protected MessageFactory messageFactory = ServiceLoader.getServiceLoader(MessageFactory.class).getAdaptiveService("true");
	
	/**
	 * 服务提供者集合
	 */
	private final ConcurrentHashMap<String, Invoker<?,?>> exporterMap = new ConcurrentHashMap<>();

	/**
	 * 服务消费者集合
	 */
	private final ConcurrentHashMap<String, Invoker<?,?>> references = new ConcurrentHashMap<>();
	
	/**
	 * 初始化标记
	 */
	private AtomicBoolean isInit = new AtomicBoolean(false);
	
    /**
     * 运行参数监听器
     */
    private RuntimeConfigMonitor monitor;
    
    
    /**
     * 配置中心
     */
    protected ConfigurationCenter<?,?> configurationCenter;
    
    /**
     * 注入应用注册
     */
    protected Registry registry;

    /**
     * Registers with ShutDownHook at construction, so the instance is handed to it even if init is
     * never called.
     */
    public AbstractProtocol() {
		ShutDownHook.addShutDown(this);
	}
    
	/**
	 * The synchronized method plus the isInit check make later calls a no-op once init has
	 * succeeded. isInit is set only after every step succeeds, so a failure leaves it false and
	 * the next call repeats all steps, start() included. Any exception is wrapped in a
	 * RuntimeException.
	 */
	@Override
	public synchronized void init(URI context, ConfigurationCenter<?, ?> configurationCenter, Registry registry) {
		if(isInit.get()){
			return;
		}
		try {
			// Both fields are assigned before start() and doInit, so code run by those two calls
			// can already read them.
			this.configurationCenter = configurationCenter;
			this.registry=registry;
			start();
			doInit(context);
			 monitor = new RuntimeConfigMonitor(context, context.runtimeParameter());
			Monitors.registerMonitor(monitor);
			isInit.set(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * 子类协议实现初始化。
	 * 
	 * @param uri
	 * @throws Exception
	 */
	protected abstract void doInit(URI uri) throws Exception;
	
	
	/**
	 * The duplicate check runs before the try block, so a second export with the same
	 * service-token parameter throws a plain RuntimeException before any config or mapping work.
	 * Failures inside the try block are wrapped in a RuntimeException.
	 */
	@Override
	public <T> Invoker<T,CONTEXT> export(Invoker<T,CONTEXT> invoker) throws RuntimeException {
		URI uri = invoker.getURI();
		String key = uri.getParameter(Constants.COMMON_SERVICETOKEN_KEY);

		Invoker<?,?> oldInvoker = exporterMap.get(key);
		if (null != oldInvoker) {
			throw  new RuntimeException("相同协议，不允许暴露相同提供者服务，服务信息为:" + key);
		}

		try {
			logger.info("提供者服务发布开始，本次发布的提供者为：{}", uri.toMap());
			if(configurationCenter!=null){
				//获取运行配置值
				configurationCenter.dataManager().attachRuntimeConfig(uri);
			}

			// 注册处理方法。
			registerServiceInvocationMapping(uri, invoker);

			Invoker<T,CONTEXT> exported = doExport(key, uri, invoker);
			// The map holds the invoker returned by doExport, not the argument, and unExport later
			// destroys this stored instance.
			exporterMap.put(key, exported);
			return  exported;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	
    /**
     * 注册服务处理映射及处理方法。
     *
     * @param uri URI.
     * @param invoker 处理器。
     */
    private void registerServiceInvocationMapping(URI uri, Invoker<?,CONTEXT> invoker) {
        // A null uri or invoker registers nothing and returns without error.
        if (uri == null||invoker==null) {
            return;
        }
        // 获取具体对象。
        Class<?>[] interfaces_ = invoker.getInterfaces();
        Object target = invoker.getTarget();
        // 此处热加载服务接口可能有多个。
        for (Class<?> interface_ : interfaces_) {
            // 1.注册。
            registerInterface(uri, target, interface_);
        }
    }

    /**
     * 根据接口注册。
     *
     * @param uri 标识。
     * @param target 目标类。
     * @param interface_ 接口类。
     */
    private void registerInterface(URI uri, Object target, Class<?> interface_) {
        // In generic mode only interfaces assignable to GenericService get a mapping: a single
        // wildcard entry on $invoke, with scenario and scenario version "*". Other interfaces are
        // logged and skipped. In declared mode each method gets its own mapping.
        boolean isGeneric = uri.getGeneric();
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Register interface[%s]'s invocation mapping. Object is:%s. Mode[%s] ",
                    interface_.getName(),
                    target,
                    isGeneric ? "泛化" : "声明"));
        }
        if (isGeneric) {
            try {
                // 2.1 泛化处理。
                if (GenericService.class.isAssignableFrom(interface_)) {
                    // 此处Object 没有，并且场景或者场景版本是空。
                    Method method = interface_.getMethod("$invoke",
                            String.class,
                            String.class,
                            String.class,
                            String.class,
                            List.class,
                            Map.class);

                    // 泛化：
                    // 此处指定匹配任意类、
                    InvocationMetadata metadata = InvocationMetadata.NEW()
                            .method(method)
                            .target(interface_)
                            .generic(true)
                            .service(uri.getService())
                            .version(uri.getVersion())
                            .scenario("*")
                            .scenarioVersion("*").build();
                    if (logger.isInfoEnabled()) {
                        logger.info("Creating invocation：" + metadata);
                    }
                    // 检查唯一性
                    try {
                        // lookup serves as an existence test: a NoSuchMethodException means no
                        // mapping exists, so only then is the new one registered. If a mapping is
                        // found, it stays and the new metadata is dropped.
                        mappingRegistry.lookup(metadata.getService(),
                                metadata.getVersion(), metadata.getScenario(),
                                metadata.getScenarioVersion());
                        // 重复则不再注册，忽略异常。
                    } catch (NoSuchMethodException e) {
                        mappingRegistry.registerMapping(metadata);
                    }
                } else {
                    logger.info(String.format("Skip interface[%s] because of generic mode.", interface_.getName()));
                }

            } catch (Exception e) {
                // Any exception here, for example getMethod failing when the interface lacks that
                // exact $invoke signature, is only logged. Export then goes on without a mapping
                // for this interface.
                logger.warn(e);
            }
        } else {
            // getDeclaredMethods yields only the methods declared directly on this interface, so
            // methods inherited from super-interfaces get no mapping from this loop.
            String service = uri.getService();
            String version = uri.getVersion();
            // 2.2 声明式处理。
            for (Method method : interface_.getDeclaredMethods()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Resolving method:" + method.getName());
                }
                //获取场景注解
                Scenario scenarioAnnotation = this.resolveScenario(method);
                
              //设置场景
                String scenario = scenarioAnnotation == null ? null :scenarioAnnotation.value();
                // A missing @Scenario or a blank value makes the method name the scenario.
                if(StringUtils.isBlank(scenario)){
                    scenario = method.getName();
                }
                
              //设置场景版本
              String scenarioVersion =
                      StringUtils.isNotBlank(version)?version:(scenarioAnnotation == null ? "1.0.0" : scenarioAnnotation.version());

                // A non-blank URI version overrides the annotation for the scenario version.
                // Example: method "query" without @Scenario and a blank URI version gives scenario
                // "query" and scenario version "1.0.0". With URI version "2.0", the scenario
                // version becomes "2.0" whatever the annotation says.
                InvocationMetadata metadata = InvocationMetadata.NEW()
                        .method(method)
                        .target(interface_)
                        .generic(false)
                        .service(service).version(version)
                        .scenario(scenario)
                        .scenarioVersion(scenarioVersion)
                        .build();
                if (logger.isInfoEnabled()) {
                    logger.info("Creating invocation：" + metadata);
                }
                // 检查唯一性。
                try {
                    mappingRegistry.lookup(metadata.getService(),
                            metadata.getVersion(),
                            metadata.getScenario(),
                            metadata.getScenarioVersion());
                    // 重复则不再注册，忽略异常。
                } catch (NoSuchMethodException e) {
                    mappingRegistry.registerMapping(metadata);
                }
            }
        }
    }

	/**
	 * Removal runs only while the lifecycle state is STARTED; in any other state the call returns
	 * at once.
	 */
	@Override
	public void unExport(Invoker<?,?> invoker) throws RuntimeException {
		//注册中心关闭，服务下线的过程已经关闭
		if(getState()!=LifecycleState.STARTED){
			return;
		}
		URI uri = invoker.getURI();
		String key = uri.getParameter(Constants.COMMON_SERVICETOKEN_KEY);
		try {
			// Registry withdrawal comes first. If it throws, the exception is wrapped and
			// doUnExport is skipped, and the entry stays in exporterMap.
			unRegisterService(uri);
		} catch (RegistryException e) {
			throw new RuntimeException(e);
		}
		doUnExport(key);
		Invoker<?,?> unexport = exporterMap.remove(key);
		if (unexport != null) {
			unexport.destroy();
		}

	}
	
	
	/**
	 * Consumers are keyed by toServiceKey, not by the service-token parameter that export uses.
	 */
	@Override
	public <T> Invoker<T,CONTEXT> refer(Class<T> type, URI uri) throws RuntimeException {
		String key = uri.toServiceKey();

		Invoker<?,?> oldInvoker = references.get(key);
		if (null != oldInvoker) {
			throw  new RuntimeException("相同协议，不允许暴露相同消费者服务，服务信息为:" + key);
		}

		try {
			logger.info("消费者服务发布开始，本次发布的消费者为：{}", uri.toMap());

			// 获取具体实现者。
			Invoker<?,?> invoker = doRefer(key, type, uri);
			// putIfAbsent settles a race between two callers that both passed the first get. The
			// loser destroys the invoker it just built and throws, so at most one consumer is kept
			// per key. That exception is thrown inside the try block, so it reaches the caller
			// wrapped in a second RuntimeException.
			Invoker<?,?> prev = references.putIfAbsent(key, invoker);
			if(prev !=null){
				invoker.destroy();
				throw  new RuntimeException("相同协议，不允许暴露相同消费者服务，服务信息为:" + key);
			}
			// Runtime config is attached only after the invoker is stored, so a failure here wraps
			// the exception while leaving the entry in references.
			if(configurationCenter!=null){
				//获取运行配置值
				configurationCenter.dataManager().attachRuntimeConfig(uri);
			}

			return (Invoker<T, CONTEXT>) invoker;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike unExport, this runs in any lifecycle state. It withdraws from the registry, calls
	 * doUnRefer with the passed invoker, and then destroys the instance stored under the key.
	 */
	@Override
	public void unRefer(Invoker<?,?> invoker) throws RuntimeException {
		URI uri = invoker.getURI();
		String key = uri.toServiceKey();

		try {
			unRegisterService(uri);
		} catch (RegistryException e) {
			throw new RuntimeException(e);
		}
		doUnRefer(key, uri, invoker);
		Invoker<?, ?> rm = references.remove(key);
		if (rm != null) {
			rm.destroy();
		}

	}


	/**
	 * 注册服务到注册中心。如果不需要注册&反注册。请覆盖该方法返回NULL。
	 * 
	 * @param context
	 * @param invoker
	 * @return
	 * @throws RegistryException
	 */
	protected abstract DiscoveryClient registerService(URI context, Invoker<?,CONTEXT> invoker, HealthIndicator healthIndicator) throws RegistryException;


	/**
	 * 注册反注册
	 * @param uri
	 * @throws RegistryException
	 */
	protected abstract void unRegisterService(URI uri) throws RegistryException;

	/**
	 * 子类协议实现暴露提供者。
	 * 
	 * @param key 协议判定键
	 * @param uri 描述
	 * @param invoker 对象。
	 * @return
	 * @throws Exception
	 */
	protected abstract <V> Invoker<V,CONTEXT> doExport(String key, URI uri, Invoker<V,CONTEXT> invoker) throws Exception;

	/**
	 * 子类协议实现释放提供者
	 * 
	 * @param key 协议判定键
	 */
	protected abstract void doUnExport(String key);

	
	/**
	 * 子类协议实现引用消费者。
	 * 
	 * @param key 协议判定键
	 * @param type
	 * @param uri 描述
	 * @return
	 * @throws Exception
	 */
	protected abstract <T> Invoker<T,CONTEXT> doRefer(String key, Class<T> type, URI uri) throws Exception;

	/**
	 * 子类协议实现释放消费者
	 * 
	 * @param key 协议判定键
	 * @param uri 描述
	 * @param invoker 提供者
	 */
	protected abstract void doUnRefer(String key, URI uri, Invoker<?,?> invoker) throws RuntimeException;
	

	/**
	 * Consumers are removed before providers. Each failure is logged and the loop moves on. The
	 * clear() calls after the loops drop entries left behind when unRefer or unExport threw or
	 * returned early.
	 */
	@Override
	protected void destroyInternal() throws LifecycleException {
		ConcurrentHashMap<String, Invoker<?,?>> references = this.references;
		ConcurrentHashMap<String, Invoker<?,?>> exporterMap = this.exporterMap;
		for (Invoker<?,?> invoker : references.values()) {
			if (invoker == null) {
				continue;
			}
			try {
				if (logger.isInfoEnabled()) {
					logger.info("Destroy reference: " + invoker.getURI());
				}
				unRefer(invoker);
			} catch (Throwable t) {
				logger.warn(t.getMessage(), t);
			}
		}
		references.clear();
		for (Invoker<?,?> invoker : exporterMap.values()) {
			if (invoker == null) {
				continue;
			}
			try {
				if (logger.isInfoEnabled()) {
					logger.info("Unexport service: " + invoker.getURI());
				}
				unExport(invoker);
			} catch (Throwable t) {
				logger.warn(t.getMessage(), t);
			}
		}
		exporterMap.clear();
		
	    // After the maps are emptied, the monitor is removed and isInit is reset, so a later init
	    // call runs the full setup again.
	    if (monitor != null) {
            Monitors.unRegisterMonitor(monitor);
        }
	    
	    isInit.set(false);
		if (logger.isInfoEnabled()) {
			logger.info(this.getClass().getSimpleName() + "协议关闭成功!");
		}

		super.destroyInternal();
	}
	
	
	/**
	 * A generic call on a GenericReference invoker reads args as [service, version, method, method
	 * version, parameter list]. The list's elements become the new args, and the attachments are
	 * set with __generic__ = "true".
	 */
	@Override
	public Invocation resolveInvocation(Invoker<?,IContext> invoker, Object proxy, Method method,Map<String, String> methodVersions,Object[] args) {
		URI uri = invoker.getURI();
		String methodName = method.getName();
		Map<String, String> attachment = new HashMap<String, String>();
		//泛化，服务、服务版本、方法方法版本、参数
        if(uri.getGeneric()&&GenericReference.class.isAssignableFrom(invoker.getInterface())) {
        	String serviceNameGeneric=(String) args[0];
			String serviceVersionGeneric=(String) args[1];
			String methodNameGeneric=(String) args[2];
			String methodVersionGeneric=(String) args[3];
			List<Object> param=(List<Object>) args[4];
			args = new Object[param.size()];
			param.toArray(args);
			Invocation invocation = messageFactory.createInvocation(serviceNameGeneric, serviceVersionGeneric, methodNameGeneric, methodVersionGeneric, args, null);
        	attachment.put("__service__", serviceNameGeneric);
            attachment.put("__version__", serviceVersionGeneric);
            attachment.put("__scenario__", methodNameGeneric);
            attachment.put("__scenarioversion__", methodVersionGeneric);
            attachment.put("__generic__", "true");
        	invocation.setAttachments(attachment);
        	return invocation;
        }
       
        //获取方法版本
		Version methodVersion = method.getAnnotation(Version.class);
		String version=null;
		if(methodVersion != null) {
			version=methodVersion.version();
		}
		//客户端消费者对象存储的方法版本集合，重置方法版本
		if(methodVersions!=null&&!methodVersions.isEmpty()) {
			version=methodVersions.get(methodName);
		}
		
		//获取服务注解
		Service serviceAnnotation = this.resolveService(invoker);
		
		//获取场景注解
		Scenario scenarioAnnotation = this.resolveScenario(method);
		
		//设置服务
		String service = serviceAnnotation == null ? invoker.getInterface().getSimpleName() :serviceAnnotation.service();
		
		//设置服务版本
		String serviceVersion = serviceAnnotation == null ? "1.0.0" : serviceAnnotation.version();
		
		//设置场景
		String scenario = scenarioAnnotation == null ? null :scenarioAnnotation.value();
		
		if(StringUtils.isBlank(scenario)){
			scenario = method.getName();
		}
		
		//设置场景版本
		String scenarioVersion =
				StringUtils.isNotBlank(version)?version:(scenarioAnnotation == null ? "1.0.0" : scenarioAnnotation.version());
		
		attachment.put("__service__", service);
        attachment.put("__version__", serviceVersion);
        attachment.put("__scenario__", scenario);
        attachment.put("__scenarioversion__", scenarioVersion);
		Invocation invocation = messageFactory.createInvocation(service, serviceVersion, scenario, scenarioVersion, args,null);
		return invocation;
	}

	 /**
	  * Protected so a subclass can source the service annotation elsewhere. By default it is read
	  * from the invoker's interface type.
	  */
	 protected Service resolveService(Invoker<?,IContext> invoker){
	        return invoker.getInterface().getAnnotation(Service.class);
	    }
	 
	 /**
	  * The scenario annotation is read only from the method itself. Both export-side mapping and
	  * call-side resolution use this method, so an override changes both.
	  */
	 protected Scenario resolveScenario(Method method){
        return method.getAnnotation(Scenario.class);
	 }
}
