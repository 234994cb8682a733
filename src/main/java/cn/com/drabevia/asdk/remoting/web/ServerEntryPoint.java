/*
 * Wraps a provider invoker and maps it onto routes of a DynamicServer: init registers either one
 * wildcard route for a generic service or one route per configured scenario, recording each path.
 * destroy then unregisters those paths before tearing down the wrapped invoker, so init must run
 * after construction for there to be anything to remove.
 */
package cn.com.drabevia.asdk.remoting.web;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import org.springframework.util.Assert;
import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;
import cn.com.drabevia.asdk.common.annotation.Scenario;
import cn.com.drabevia.asdk.common.util.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.http.server.DefaultRequestPath;
import org.springframework.http.server.PathContainer;
import org.springframework.web.util.pattern.PathPatternParser;
import cn.com.drabevia.asdk.remoting.protocol.invoker.InvokerWrapper;
import cn.com.drabevia.asdk.remoting.web.server.DynamicServer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerEntryPoint<T> extends InvokerWrapper<T, HttpContext> {

	private DynamicServer server;
	private URI uri;
	/**
	 * Registered paths; addIfAbsent keeps each once, so destroy unregisters each path a single
	 * time.
	 */
	private ConcurrentHashSet<String> paths = new ConcurrentHashSet<String>(10);
	
	ServerEntryPoint(Invoker<T, HttpContext> origin,DynamicServer server) {
		super(origin);
		// A null server is rejected; the URI comes from the wrapped invoker and drives every route
		// choice.
		Assert.notNull(server,"Dynamic server is null");
		this.server = server;
		this.uri = origin.getURI();
	}
	
	public void init() throws RemotingException {
		if(uri.getGeneric()) {
			registryGeneric();
		}else {
			try {
				registryNormal();
			} catch (cn.com.drabevia.asdk.common.exception.NoSuchMethodException e) {
				// A scenario with no matching method surfaces as RemotingException, while an
				// overloaded match raises UnsupportedOperationException unwrapped.
				throw new RemotingException(e);
			}
		}
	}

	private void registryNormal() throws cn.com.drabevia.asdk.common.exception.NoSuchMethodException {
		String scenariosCode = uri.getScenariosCodes();
		//将服务端场景对应code转换，key为调用方法，value为调用方法版本
		Map<String, String> scenarioscodes = StringUtils.toBuilderScenariosCodesOnlyMethod(scenariosCode);
		// Methods are looked up on the concrete target's class; findAnnotation also reaches
		// @Scenario declared on its interfaces.
		Class<?> cls = invoker.getTarget().getClass();
		Assert.notNull(cls,"Interface must be setted if not using generic mode");

		// Each scenario code must match exactly one public instance method, by its @Scenario name
		// or else its method name; zero or several matches both fail.
		for (Map.Entry<String, String> entry : scenarioscodes.entrySet()) {
			List<Method> methods = new ArrayList<Method>();
			for (Method method : cls.getMethods()) {
				if(Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
					// A method renamed with @Scenario (on it or on its interface) is exported under that name.
					Scenario scenario = AnnotationUtils.findAnnotation(method, Scenario.class);
					String name = scenario == null || StringUtils.isBlank(scenario.value()) ? method.getName() : scenario.value();
					if(name.equals(entry.getKey())) methods.add(method);
				}
			}
			if(methods.isEmpty()) {
				throw new cn.com.drabevia.asdk.common.exception.NoSuchMethodException(entry.getKey());
			}
			if(methods.size()>1) {
				throw new UnsupportedOperationException(String.format("overloaded methods not support now. %s",entry.getKey()));
			}
			// The path uses only service and scenario name; versions are ignored. Example: service
			// order, scenario create gives /order/create.
			String path = resolveServiceNameToPath(uri.getService(),uri.getVersion(),entry.getKey(),entry.getValue());
			server.registerMethod(path, invoker, cls, methods.get(0));
			paths.addIfAbsent(path);
		}
	}
	
	private String resolveServiceNameToPath(String service,String version,String method,String methodVersion) {
        return "/"+service+"/"+method;
	}

	private void registryGeneric() {
		String path = resovleGenericToPath(uri.getService(),uri.getVersion());
		server.registerGeneric(path, invoker);
		paths.addIfAbsent(path);
	}
	
	//TODO 目前的设计先不使用版本，用通配接住
	private String resovleGenericToPath(String service, String version) {
		return "/*/*/**";
	}

	@Override
	public void destroy() {
		// Routes are removed before the wrapped invoker is destroyed, and the server reference is
		// cleared last.
		for (String path : paths) {
			server.unRegister(path);
		}
		super.destroy();
		server = null;
	}
    public static void main(String args[]) throws URISyntaxException {
		PathContainer container = DefaultRequestPath.parse(new java.net.URI("http://10.8.1.23:9999/service1/1.111/bbbb/1.0.0/1.0.0"), "").pathWithinApplication();
		System.out.println(new PathPatternParser().parse("/service1/**").matches(container));
	}
}
