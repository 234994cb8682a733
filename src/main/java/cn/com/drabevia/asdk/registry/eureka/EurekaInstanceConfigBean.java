/*
 * Holds an instance's settings, filled by setters and returned from the MyDataCenterInstanceConfig
 * getters that eureka-client reads, in place of the parent's values. The constructor fixes host
 * name and IP address, either from a given host or from InetUtils' lookup, and getHostName picks
 * one of them by preferIpAddress. Settings never set stay null, zero or false.
 */
package cn.com.drabevia.asdk.registry.eureka;

import cn.com.drabevia.asdk.common.util.StringUtils;

import com.netflix.appinfo.MyDataCenterInstanceConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance's Eureka settings, set in code; eureka-client's defaults for the rest (lease times,
 * data centre).
 */
public class EurekaInstanceConfigBean extends MyDataCenterInstanceConfig {

	private boolean preferIpAddress;
	private String appname;
	private String virtualHostName;
	private String secureVirtualHostName;
	private int securePort;
	private boolean securePortEnabled;
	private int nonSecurePort;
	private boolean nonSecurePortEnabled;
	private String instanceId;
	private String hostname;
	private String ipAddress;
	/**
	 * Final and handed out as is, so metadata added through the getter is what the instance
	 * carries.
	 */
	private final Map<String, String> metadataMap = new HashMap<String, String>();

	/**
	 * The instance runs on host, or on this machine's first non-loopback address when host is blank.
	 */
	public EurekaInstanceConfigBean(InetUtils inetUtils, String host) {
		if (StringUtils.isBlank(host)) {
			// InetUtils bounds the name lookup by its timeout and uses the address as the name
			// when the lookup fails.
			InetUtils.HostInfo info = inetUtils.findFirstNonLoopbackHostInfo();
			this.hostname = info.getHostname();
			this.ipAddress = info.getIpAddress();
		} else {
			this.hostname = host;
			this.ipAddress = host;
		}
	}

	public void setPreferIpAddress(boolean preferIpAddress) {
		this.preferIpAddress = preferIpAddress;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public void setVirtualHostName(String virtualHostName) {
		this.virtualHostName = virtualHostName;
	}

	public void setSecureVirtualHostName(String secureVirtualHostName) {
		this.secureVirtualHostName = secureVirtualHostName;
	}

	public void setSecurePort(int securePort) {
		this.securePort = securePort;
	}

	public void setSecurePortEnabled(boolean securePortEnabled) {
		this.securePortEnabled = securePortEnabled;
	}

	public void setNonSecurePort(int nonSecurePort) {
		this.nonSecurePort = nonSecurePort;
	}

	public void setNonSecurePortEnabled(boolean nonSecurePortEnabled) {
		this.nonSecurePortEnabled = nonSecurePortEnabled;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setHostname(String hostname) {
		// Replaces the value the constructor chose; later calls win.
		this.hostname = hostname;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	public String getHostName(boolean refresh) {
		return preferIpAddress ? ipAddress : hostname;
	}

	@Override
	public String getIpAddress() {
		return ipAddress;
	}

	@Override
	public String getAppname() {
		return appname;
	}

	@Override
	public String getVirtualHostName() {
		return virtualHostName;
	}

	@Override
	public String getSecureVirtualHostName() {
		return secureVirtualHostName;
	}

	@Override
	public int getSecurePort() {
		// 0 until setSecurePort is called.
		return securePort;
	}

	@Override
	public boolean getSecurePortEnabled() {
		return securePortEnabled;
	}

	@Override
	public int getNonSecurePort() {
		return nonSecurePort;
	}

	@Override
	public boolean isNonSecurePortEnabled() {
		return nonSecurePortEnabled;
	}

	@Override
	public String getInstanceId() {
		return instanceId;
	}

	/** Mutable: callers add the instance's metadata to it. */
	@Override
	public Map<String, String> getMetadataMap() {
		return metadataMap;
	}
}
