/*
 * Holds a ConfigurationConfig created with the adapter and mirrors each property into it as its
 * setter runs, so target() returns a config that already carries every attribute applied so far.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

import cn.com.drabevia.asdk.config.ConfigurationConfig;

public class ConfigurationConfigAdapter implements Adapter<ConfigurationConfig> {
	private final ConfigurationConfig target = new ConfigurationConfig();
	private String name;
	private String address;
	private Integer port;
	private String username;
	private String password;
	/**
	 * The field is boxed, so null means never set; the target only sees a value once setSaveCache
	 * is called.
	 */
	private Boolean saveCache;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.target.setName(name);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
		this.target.setAddress(address);
	}

	public Integer getPort() {
		return port;
	}

	/**
	 * A null passed here is stored and forwarded as null.
	 */
	public void setPort(Integer port) {
		this.port = port;
		this.target.setPort(port);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		this.target.setUsername(username);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		this.target.setPassword(password);
	}

	public Boolean getSaveCache() {
		return saveCache;
	}

	public void setSaveCache(Boolean saveCache) {
		this.saveCache = saveCache;
		this.target.setSaveCache(saveCache);
	}

	@Override
	public ConfigurationConfig target() {
		return target;
	}

}
