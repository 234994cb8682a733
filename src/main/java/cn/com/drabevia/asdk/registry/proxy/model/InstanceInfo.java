package cn.com.drabevia.asdk.registry.proxy.model;

import java.util.Map;

/**
 * One provider instance of an answer. Port and alive arrive as JSON number and boolean and are
 * read as text.
 */
public class InstanceInfo {

	private Map<String, String> metas;

	private String protocol;

	private String host;

	private String port;

	private String alive;

	public Map<String, String> getMetas() {
		return metas;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getAlive() {
		return alive;
	}
}
