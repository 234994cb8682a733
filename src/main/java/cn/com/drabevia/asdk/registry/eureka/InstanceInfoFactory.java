/*
 * Builds an InstanceInfo from an EurekaInstanceConfig with eureka-client's
 * EurekaConfigBasedInstanceInfoProvider, using a new provider on each call.
 */
package cn.com.drabevia.asdk.registry.eureka;

import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.providers.EurekaConfigBasedInstanceInfoProvider;

/**
 * Builds the instance that an instance configuration describes.
 */
public class InstanceInfoFactory {

	public InstanceInfo create(EurekaInstanceConfig config) {
		return new EurekaConfigBasedInstanceInfoProvider(config).get();
	}
}
