/*
 * Extends BaseURI with service-addressing parameters and two concurrent maps, one for subscription
 * data and one for method properties. The constructors that take a protocol derive a service token
 * from protocol, host, port, system code and service, and store it as a parameter. A collection of
 * parameter maps can be encoded into one bracketed string, and asList turns that string back into
 * URIs by laying each entry over this URI's parameters. The registry, configuration, protocol and
 * service keys are built by concatenating parameters, and toNodeContextString caches its string
 * after the first nonempty build.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.support.AttributeKey;
import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class URI extends BaseURI {

	/**
	 * Subscription data, read and written through getSubscribe, setSubscribe and clearSubscribe
	 * and printed by toString under "Subscribe". ConcurrentHashMap rejects null keys and values,
	 * so a null value passed to setSubscribe throws NullPointerException.
	 */
	private ConcurrentHashMap<String, Object> attachments = new ConcurrentHashMap<>();

	private ConcurrentHashMap<String, Object> methodProperties = new ConcurrentHashMap<>();

	/**
	 * Cache for toNodeContextString: once it is nonempty it is returned as is, so it reflects the
	 * parameters at the time of the first call.
	 */
	private String nodeContextString;

	/**
	 * Calls BaseURI directly with port -1 and does not perform the service-token step that the
	 * other constructors do here.
	 */
	public URI() {
		super(null, null, null, -1);
	}

	public URI(String protocol, String name, String host, int port) {
		this(protocol, name, host, port, (Map<String, String>) null);
	}

	public URI(String protocol, String name, String host, int port, String... pairs) {
		this(protocol, name, host, port, toStringMap(pairs));
	}

	public URI(String protocol, String name, String host, int port, Map<String, String> parameters) {
		super(protocol, name, host, port, parameters);
		super.setParameter(Constants.COMMON_SERVICETOKEN_KEY, this.toServiceKey());
	}

	/**
	 * Encodes each map as sorted k=v pairs joined by & and wraps the nonempty results as [a,b].
	 * For example, {b=2,a=1} and {c=3} give [a=1&b=2,c=3]. A null or empty collection gives null,
	 * and maps that all encode empty give [].
	 */
	public static String parameter2EncodeStr(Collection<Map<String, String>> urls) {
		if (urls == null || urls.isEmpty()) {
			return null;
		}
		List<String> list = new ArrayList<String>(urls.size());
		for (Map<String, String> parameter : urls) {
			String encode = parameter2EncodeStr(parameter);
			if (StringUtils.hasText(encode)) {
				list.add(encode);
			}
		}
		StringBuilder builder = new StringBuilder("[");
		for (String url : list) {
			builder.append(url).append(",");
		}
		// The trailing comma is removed only when at least one entry was appended, so an empty
		// list stays [].
		if (!list.isEmpty()) {
			builder.deleteCharAt(builder.length() - 1);
		}
		builder.append("]");
		return builder.toString();
	}

	private static String parameter2EncodeStr(Map<String, String> parameter) {
		if (parameter == null || parameter.isEmpty()) {
			return null;
		}
		boolean first = true;
		StringBuilder buf = new StringBuilder();
		// The TreeMap sorts the keys, so the output order does not depend on the type of the input
		// map. Empty keys are skipped, null values become empty, and values are trimmed.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(parameter).entrySet()) {
			if (entry.getKey() != null && entry.getKey().length() > 0) {
				if (first) {
					first = false;
				} else {
					buf.append("&");
				}
				buf.append(entry.getKey());
				buf.append("=");
				buf.append(entry.getValue() == null ? "" : entry.getValue().trim());
			}
		}
		return buf.toString();
	}

	/**
	 * Reverses parameter2EncodeStr. A value wrapped in brackets is split on commas, and any other
	 * value is treated as a single entry. A blank value returns null rather than an empty list,
	 * and blank pieces yield no URI. For example, [a=1&b=2,c=3] gives two URIs.
	 */
	public List<URI> asList(AttributeKey<String> key) {
		if (key == null) {
			throw new NullPointerException("AttributeKey");
		}
		String value = this.getParameter(key);

		if (StringUtils.isBlank(value)) {
			return null;
		}
		List<String> urls = new ArrayList<String>();
		if (value.charAt(0) == '[' && value.charAt((value.length() - 1)) == ']') {
			value = value.substring(1, value.length() - 1);
			String[] vs = value.split(",");
			urls.addAll(Arrays.asList(vs));
		} else {
			urls.add(value);
		}
		List<URI> rets = new ArrayList<URI>(urls.size());
		for (String url : urls) {
			URI uri = this.asURI(url);
			if (uri != null) {
				rets.add(uri);
			}
		}
		return rets;
	}

	/**
	 * Starts from this URI's parameter map and overlays each pair. A piece that does not split
	 * into exactly two parts maps its key to null: a=1&flag gives a=1 and flag=null, and x=1=2
	 * sets x to null. The new URI receives its own service token through the constructor.
	 */
	private URI asURI(String url) {
		if (StringUtils.isBlank(url)) {
			return null;
		}
		String[] kvs = url.split("\\&");
		Map<String, String> map = this.toMap();
		for (String kvStr : kvs) {
			String[] kv = kvStr.split("=");
			if (kv.length == 2) {
				map.put(kv[0], kv[1]);
			} else {
				map.put(kv[0], null);
			}
		}

		return new URI(this.protocol, this.name, this.host, this.port, map);
	}

	public URI setAddress(String address) {
		int i = address.lastIndexOf(':');
		String host;
		int port = this.port;
		if (i >= 0) {
			host = address.substring(0, i);
			port = Integer.parseInt(address.substring(i + 1));
		} else {
			host = address;
		}
		return new URI(this.protocol, this.name, host, port, toStringMap(parameters));
	}

	public String getRegistryName() {
		return getParameter(Constants.REGISTRY_NAME_KEY);
	}

	public String getConfigurationBackAddress() {
		return getParameter(Constants.CONFIGURATION_BACKADDRESS_KEY);
	}

	public String getRegistryBackAddress() {
		return getParameter(Constants.REGISTRY_BACKADDRESS_KEY);
	}

	public String getRegistryAddress() {
		return getParameter(Constants.REGISTRY_ADDRESS_KEY);
	}

	public String getRegistryPort() {
		return getParameter(Constants.REGISTRY_PORT_KEY);
	}

	public String getConfigurationName() {
		return getParameter(Constants.CONFIGURATION_NAME_KEY);
	}

	public String getConfigurationAddress() {
		return getParameter(Constants.CONFIGURATION_ADDRESS_KEY);
	}

	public String getConfigurationPort() {
		return getParameter(Constants.CONFIGURATION_PORT_KEY);
	}

	public String getService() {
		return getParameter(Constants.COMMON_SERVICE_KEY, "default");
	}

	public String getVersion() {
		return getParameter(Constants.COMMON_VERSION_KEY, "1.0.0");
	}

	public String getScenariosCodes() {
		return getParameter(Constants.COMMON_SCENARIOS_CATEGORY);
	}

	/**
	 * Decides whether toServiceKey includes the physical group.
	 */
	public boolean getGeneric() {
		return getParameter(Constants.COMMON_GENERIC_KEY, false);
	}

	public boolean isLazy() {
		return getParameter(Constants.C_LAZY_KEY, false);
	}

	/**
	 * True only when both the health code and the health version are present.
	 */
	public boolean isHealth() {
		return getParameter(Constants.P_HEALTH_CODE_KEY) != null
				&& getParameter(Constants.P_HEALTH_VERSION_KEY) != null;
	}

	public String getPhysicalGroup() {
		return getParameter(Constants.COMMON_PHYSICALGROUP_KEY, "default");
	}

	/**
	 * An absent parameter gives {"*"}, whereas getPhysicalGroup falls back to "default". Otherwise
	 * the value is split on commas without trimming.
	 */
	public String[] getPhysicalGroups() {
		String physicalGroupStr = getParameter(Constants.COMMON_PHYSICALGROUP_KEY);
		if (physicalGroupStr == null) {
			return new String[] { "*" };
		}
		String[] physicalGroups = physicalGroupStr.split(",");
		return physicalGroups;
	}

	public int getTimeOut() {
		return getParameter(Constants.COMMON_TIMEOUT_KEY, Constants.DEFAULT_INVOCATION_TIMEOUT);
	}

	public String getSystemCode() {
		return getParameter(Constants.COMMON_APPLICATION_KEY);
	}

	public String getZone() {
		return getParameter(Constants.COMMON_ZONE_KEY);
	}

	public String getInstanceId() {
		return getParameter(Constants.COMMON_INSTANCEID_KEY);
	}

	public boolean isAsync() {
		return getParameter(Constants.COMMON_ASYNC_KEY, false);
	}

	public boolean isEnable() {
		return getParameter(Constants.COMMON_ENABLED_KEY, true);
	}

	public boolean isDynamicService() {
		return getParameter(Constants.P_DYNAMICSERVICE_KEY, false);
	}

	public String toRegistryKey() {
		String registryName = getRegistryName();
		String registryAddress = getRegistryAddress();
		String registryPort = getRegistryPort();

		StringBuilder builder = new StringBuilder(32);
		builder.append(registryName);
		builder.append("://");
		builder.append(registryAddress);
		if (registryPort != null && registryPort.length() > 0) {
			builder.append(":");
			builder.append(registryPort);
		}

		return builder.toString();
	}

	public String toConfigurationKey() {
		String configurationName = getConfigurationName();
		String configurationAddress = getConfigurationAddress();
		String configurationPort = getConfigurationPort();

		StringBuilder builder = new StringBuilder(32);
		builder.append(configurationName);
		builder.append("://");
		builder.append(configurationAddress);
		if (configurationPort != null && configurationPort.length() > 0) {
			builder.append(":");
			builder.append(configurationPort);
		}

		return builder.toString();
	}

	public String toProtocolKey() {
		StringBuilder builder = new StringBuilder(32);
		builder.append(name);
		builder.append("://");
		if (host != null && host.length() > 0) {
			builder.append(host);
			if (port > 0) {
				builder.append(":");
				builder.append(port);
			}
		}

		return builder.toString();
	}

	public String toServiceKey() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getProtocol()).append("://").append(this.getHost()).append("_").append(this.getPort())
				.append("_").append(this.getSystemCode());
		if (this.getGeneric()) {
			builder.append("_").append(this.getPhysicalGroup());
		}
		builder.append("_").append(this.getService());
		return builder.toString();
	}

	/**
	 * With neither service nor version set, this gives default/1.0.0.
	 */
	public String toService() {
		StringBuilder builder = new StringBuilder(64);
		String service = getService();
		String version = getVersion();

		builder.append(service);
		builder.append("/");
		builder.append(version);

		return builder.toString();
	}

	/**
	 * The caller must have stored a map under the subscription key agree, and that map must hold a
	 * map under globemonitor. If either is absent, this throws NullPointerException. Its thirteen
	 * fields are joined with slashes, and a missing field appears as null.
	 */
	public String toMonitorService() {
		StringBuilder builder = new StringBuilder(64);
		Map<String, String> mp = (Map<String, String>) (((Map<String, Object>) (this.attachments.get("agree")))
				.get("globemonitor"));
		builder.append(mp.get("devicename"));
		builder.append("/");
		builder.append(mp.get("registermc"));
		builder.append("/");
		builder.append(mp.get("registertc"));
		builder.append("/");
		builder.append(mp.get("aimip"));
		builder.append("/");
		builder.append(mp.get("aimport"));
		builder.append("/");
		builder.append(mp.get("aimsendhead"));
		builder.append("/");
		builder.append(mp.get("aimsendmc"));
		builder.append("/");
		builder.append(mp.get("aimsendtc"));
		builder.append("/");
		builder.append(mp.get("aimsendto"));
		builder.append("/");
		builder.append(mp.get("length"));
		builder.append("/");
		builder.append(mp.get("push"));
		builder.append("/");
		builder.append(mp.get("minsize"));
		builder.append("/");
		builder.append(mp.get("maxsize"));
		return builder.toString();
	}

	@Override
	public String toString() {
		// The result has the form protocolKey : {[ parameters : ... ], [ Subscribe : ... ]}.
		String parameters = this.parameters.toString();
		String attachments = this.attachments.toString();

		StringBuilder builder = new StringBuilder();
		builder.append(toProtocolKey());
		builder.append(" : {[ parameters : ");
		builder.append(parameters);
		builder.append(" ], [ Subscribe : ");
		builder.append(attachments);
		builder.append(" ]}");
		return builder.toString();
	}

	/**
	 * Joins the service, registry and protocol keys with single spaces.
	 */
	public String toFullString() {
		StringBuilder builder = new StringBuilder(128);
		builder.append(toServiceKey());
		builder.append(" ");
		builder.append(toRegistryKey());
		builder.append(" ");
		builder.append(toProtocolKey());

		return builder.toString();
	}

	public String toNodeContextString() {
		// Rebuilds only while the cache is null or empty, so later parameter changes do not appear
		// here.
		if (this.nodeContextString == null || this.nodeContextString.length() == 0) {
			StringBuilder physicalName = new StringBuilder(128);
			String service = this.getService();

			physicalName.append(this.protocol);
			physicalName.append("://");
			physicalName.append(service);
			this.buildParameters(physicalName, true);
			this.nodeContextString = physicalName.toString();
		}
		return this.nodeContextString;
	}

	/**
	 * A null URI gives null. Otherwise the node context string is passed to the string encode
	 * overload.
	 */
	public static String encode(URI uri) {
		if (uri == null) {
			return null;
		}
		return encode(uri.toNodeContextString());
	}

	/**
	 * The cast is unchecked, so a type mismatch surfaces as ClassCastException where the caller
	 * assigns the result. A blank key gives null.
	 */
	public <T> T getSubscribe(String key) {
		if (StringUtils.isBlank(key)) {
			return null;
		}
		Map<String, Object> attachments = this.attachments;
		if (attachments == null) {
			return null;
		}
		return (T) attachments.get(key);
	}

	/**
	 * Blank keys are ignored without error.
	 */
	public void setSubscribe(String key, Object value) {
		if (StringUtils.isBlank(key)) {
			return;
		}
		Map<String, Object> attachments = this.attachments;
		if (attachments == null) {
			return;
		}
		attachments.put(key, value);
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it affect this URI.
	 */
	public ConcurrentHashMap<String, Object> getSubscribes() {
		ConcurrentHashMap<String, Object> attachments = this.attachments;
		return attachments;
	}

	public void clearSubscribe(String key) {
		if (StringUtils.isBlank(key)) {
			return;
		}
		Map<String, Object> attachments = this.attachments;
		if (attachments == null) {
			return;
		}
		Object obj = attachments.remove(key);
		if (obj == null) {
			return;
		}
	}

	/**
	 * Entries here are removed only by clear(), and a null key or value throws
	 * NullPointerException.
	 */
	public void addMethodProperties(String key, Object value) {
		this.methodProperties.put(key, value);
	}

	public Map<String, String> toServicesCode(StringBuilder builder, Map<String, String> constomProperties,
			Map<String, String> properties, Map<String, String> extendsMap, String service) {
		Map<String, String> result = new HashMap<String, String>();
		builder.append("servicecode://");
		if (!properties.containsKey("service")) {
			builder.append("service=");
			builder.append(this.getService());
			result.put(Constants.COMMON_SERVICE_KEY.name(), this.getService());
		}
		this.putIfPropertiesNotAbsent(Constants.COMMON_TIMEOUT_KEY.name(),
				String.valueOf(Constants.DEFAULT_INVOCATION_TIMEOUT), builder, constomProperties, properties, result);
		this.putIfPropertiesNotAbsent(Constants.COMMON_USEABLE_KEY.name(), String.valueOf(true), builder,
				constomProperties, properties, result);
		this.putIfPropertiesNotAbsent(Constants.COMMON_PRIORITY_KEY.name(), String.valueOf(0), builder,
				constomProperties, properties, result);
		this.putIfPropertiesNotAbsent(Constants.COMMON_ASYNC_KEY.name(), String.valueOf(0), builder, constomProperties,
				properties, result);

		for (String ex : extendsMap.keySet()) {
			this.putIfPropertiesNotAbsent(ex, extendsMap.get(ex), builder, extendsMap, properties, result);
		}
		return result;
	}

	public Map<String, String> toScenarioscode(StringBuilder builder, Map<String, String> constomProperties,
			Map<String, String> properties, String method) {
		Map<String, String> result = new HashMap<String, String>();
		builder.append("scenarioscode://");
		if (!properties.containsKey("systemcode")) {
			builder.append("systemcode=");
			builder.append(this.getSystemCode());
			result.put(Constants.COMMON_SYSTEMCODE_KEY.name(), this.getSystemCode());
		}
		this.putIfPropertiesNotAbsent(Constants.COMMON_TIMEOUT_KEY.name(),
				String.valueOf(Constants.DEFAULT_INVOCATION_TIMEOUT), builder, constomProperties, properties, result);
		this.putIfPropertiesNotAbsent(Constants.COMMON_SCENARIOSCODE_KEY.name(), String.valueOf(method), builder,
				constomProperties, properties, result);
		this.putIfPropertiesNotAbsent(Constants.COMMON_RETURN_KEY.name(), String.valueOf(false), builder,
				constomProperties, properties, result);
		this.putIfPropertiesNotAbsent(Constants.COMMON_USEABLE_KEY.name(), String.valueOf(true), builder,
				constomProperties, properties, result);
		this.putIfPropertiesNotAbsent(Constants.COMMON_PRIORITY_KEY.name(), String.valueOf(0), builder,
				constomProperties, properties, result);
		this.putIfPropertiesNotAbsent(Constants.COMMON_ASYNC_KEY.name(), String.valueOf(0), builder, constomProperties,
				properties, result);

		for (String key : constomProperties.keySet()) {
			if (key.startsWith("expendproperties")) {
				// Strips the prefix up to the first underscore, so expendproperties_color becomes
				// color. A key with no underscore gives indexOf -1, and substring(0) keeps the
				// whole key.
				String k = key.substring(key.indexOf("_") + 1);
				this.putIfPropertiesNotAbsent(k, constomProperties.get(key), builder, constomProperties, properties,
						result);
			}
		}
		return result;
	}

	public static String UrlPage(String strURL) {
		String strPage = null;
		String[] arrSplit = null;
		strURL = strURL.trim().toLowerCase();
		if (strURL.length() > 0) {
			arrSplit = strURL.split("://");
			if (arrSplit.length > 1 && arrSplit[0] != null) {
				strPage = arrSplit[0];
			}
		}
		return strPage;
	}

	@Deprecated
	public URI setParament(String key, String value) {
		// The cast requires setParameter to return this URI type.
		return (URI) setParameter(key, value);
	}

	/**
	 * Leaves the parameters and the cached node context string untouched.
	 */
	public void clear() {
		this.attachments.clear();
		this.methodProperties.clear();
	}

	public static URI valueOf(String uri) {
		// Delegates parsing to BaseURI and passes URI.class so that the result has this type.
		return valueOf(uri, URI.class);
	}

	public static void main(String[] args) {
		URI uri = URI.valueOf("provider://cn.com.drabevia.HelloService?application=P1&host=127.0.0.1&port=9999&registry.address=127.0.0.1& registry.port=2181");
		uri = (URI) uri.setParameter("", "");
	}

}
