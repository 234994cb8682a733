package cn.com.drabevia.asdk.registry.proxy.model;

import java.util.List;

/**
 * The service an answer is about, with its instances.
 */
public class DataInfo {

	private String service;

	private String version;

	private List<InstanceInfo> instances;

	public String getService() {
		return service;
	}

	public String getVersion() {
		return version;
	}

	public List<InstanceInfo> getInstances() {
		return instances;
	}
}
