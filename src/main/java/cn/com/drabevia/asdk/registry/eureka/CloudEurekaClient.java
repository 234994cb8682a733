package cn.com.drabevia.asdk.registry.eureka;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.AbstractDiscoveryClientOptionalArgs;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.EurekaClientConfig;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;
import com.netflix.discovery.shared.transport.EurekaHttpClient;
import com.netflix.discovery.shared.transport.EurekaHttpResponse;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * A netflix DiscoveryClient that registers, reports its status and reads an application from the
 * server at once, through the client's own HTTP clients, instead of waiting for its timers.
 */
public class CloudEurekaClient extends DiscoveryClient {

	/** Null unless the client registers with Eureka. */
	private final EurekaHttpClient registrationClient;
	/** Null unless the client fetches the registry. */
	private final EurekaHttpClient queryClient;

	public CloudEurekaClient(ApplicationInfoManager applicationInfoManager, EurekaClientConfig config,
			AbstractDiscoveryClientOptionalArgs<?> args) {
		super(applicationInfoManager, config, args);
		// DiscoveryClient keeps its HTTP clients to itself.
		Object transport = field(DiscoveryClient.class, this, "eurekaTransport");
		this.registrationClient = (EurekaHttpClient) field(transport.getClass(), transport, "registrationClient");
		this.queryClient = (EurekaHttpClient) field(transport.getClass(), transport, "queryClient");
	}

	private static Object field(Class<?> type, Object target, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("eureka-client has no " + type.getName() + "." + name, e);
		}
	}

	/**
	 * Registers the instance now.
	 */
	public void registryRightNow() {
		registrationClient.register(getApplicationInfoManager().getInfo());
	}

	/**
	 * Sets the instance's status and registers it with that status now.
	 */
	public void setStatus(InstanceInfo.InstanceStatus status, InstanceInfo info) {
		info.setStatus(status);
		registrationClient.register(info);
	}

	/**
	 * The instances of an application as the server holds them now; none when it has none. The
	 * whole registry is read: the server answers an unknown application with 404, which the client
	 * takes for a failed server.
	 */
	public List<InstanceInfo> getInstanceInfoRightNow(String appName) {
		EurekaHttpResponse<Applications> response = queryClient.getApplications();
		Application application = response.getStatusCode() != 200 || response.getEntity() == null ? null
				: response.getEntity().getRegisteredApplications(appName);
		return application == null ? Collections.<InstanceInfo>emptyList() : application.getInstances();
	}
}
