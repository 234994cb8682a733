package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.support.Attribute;
import cn.com.drabevia.asdk.common.support.AttributeKey;
import cn.com.drabevia.asdk.common.support.AttributeMap;
import cn.com.drabevia.asdk.common.support.IParameterProvider;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The parameter carrier behind {@link URI}: protocol ("provider" or "consumer"), name (the wire
 * protocol), host, port and the parameters, with the node string form that the registries write.
 */
public class BaseURI {

	/**
	 * The order of the URI's own parameters in {@link #runtimeParameter()}: after the
	 * configuration centre (0) and the system properties and environment (41, 42), before
	 * defaults.properties (70).
	 */
	private static final int OWN_PARAMETERS_ORDER = 50;

	protected String protocol;

	protected String name;

	protected String host;

	protected int port;

	protected AttributeMap parameters = new AttributeMap();

	private final ParameterCompose runtimeParameter = new ParameterCompose();

	public BaseURI(String protocol, String name, String host, int port) {
		this(protocol, name, host, port, null);
	}

	public BaseURI(String protocol, String name, String host, int port, Map<String, String> params) {
		this.protocol = protocol;
		this.name = name;
		this.host = host;
		this.port = port;
		if (params != null) {
			setAllParameters(params);
		}
		runtimeParameter.addProvider(new IParameterProvider() {
			@Override
			public int order() {
				return OWN_PARAMETERS_ORDER;
			}

			@Override
			public Attribute<String> get(AttributeKey<String> key) {
				return key != null && parameters.hasAttr(key) ? parameters.attr(key) : null;
			}

			@Override
			public Map<String, String> toMap() {
				return parameters.toMap();
			}
		});
	}

	public String getProtocol() {
		return protocol;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getParameter(AttributeKey<String> key) {
		return key != null && parameters.hasAttr(key) ? parameters.attr(key).get() : null;
	}

	public String getParameter(AttributeKey<String> key, String def) {
		String value = getParameter(key);
		return StringUtils.isBlank(value) ? def : value;
	}

	public boolean getParameter(AttributeKey<String> key, boolean def) {
		String value = getParameter(key);
		return StringUtils.isBlank(value) ? def : Boolean.parseBoolean(value.trim());
	}

	public int getParameter(AttributeKey<String> key, int def) {
		String value = getParameter(key);
		return StringUtils.isBlank(value) ? def : Integer.parseInt(value.trim());
	}

	public long getParameter(AttributeKey<String> key, long def) {
		String value = getParameter(key);
		return StringUtils.isBlank(value) ? def : Long.parseLong(value.trim());
	}

	public String getParameter(String key) {
		return StringUtils.isBlank(key) ? null : getParameter(AttributeKey.<String>valueOf(key));
	}

	public String getParameter(String key, String def) {
		String value = getParameter(key);
		return StringUtils.isBlank(value) ? def : value;
	}

	/**
	 * A blank key is ignored; a null value removes the parameter.
	 */
	public BaseURI setParameter(String key, String value) {
		if (!StringUtils.isBlank(key)) {
			setParameter(AttributeKey.<String>valueOf(key), value);
		}
		return this;
	}

	public BaseURI setParameter(AttributeKey<String> key, String value) {
		parameters.attr(key).set(value);
		return this;
	}

	public BaseURI removeParameter(String key) {
		return setParameter(key, null);
	}

	public void setAllParameters(Map<String, String> params) {
		for (Map.Entry<String, String> entry : params.entrySet()) {
			setParameter(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * A fresh copy of the parameters; changing it leaves this URI as it is.
	 */
	public Map<String, String> toMap() {
		return parameters.toMap();
	}

	/**
	 * The one parameter lookup of this URI for the runtime readers. It holds this URI's own
	 * parameters from the start; the configuration centre adds its own providers to it.
	 */
	public ParameterCompose runtimeParameter() {
		return runtimeParameter;
	}

	public boolean isUseSSL() {
		return getParameter(Constants.SSL_USABLE_KEY, false);
	}

	/**
	 * Appends the parameters as "k=v&..." sorted by key, so that equal URIs give equal node names.
	 * With {@code concat} a '?' is put before them.
	 */
	protected void buildParameters(StringBuilder builder, boolean concat) {
		Map<String, String> sorted = new TreeMap<String, String>(toMap());
		boolean first = true;
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			if (first) {
				if (concat) {
					builder.append('?');
				}
				first = false;
			} else {
				builder.append('&');
			}
			builder.append(entry.getKey()).append('=').append(entry.getValue());
		}
	}

	/**
	 * When {@code properties} does not hold {@code key} yet, its value is taken from
	 * {@code custom}, or {@code def} when custom has none, appended to the builder as "&key=value"
	 * (with no '&' right after "://") and put into {@code result}.
	 */
	protected void putIfPropertiesNotAbsent(String key, String def, StringBuilder builder, Map<String, String> custom,
			Map<String, String> properties, Map<String, String> result) {
		if (properties.containsKey(key)) {
			return;
		}
		String value = custom == null ? null : custom.get(key);
		if (value == null) {
			value = def;
		}
		if (builder.length() > 0 && !endsWith(builder, "://")) {
			builder.append('&');
		}
		builder.append(key).append('=').append(value);
		result.put(key, value);
	}

	private static boolean endsWith(StringBuilder builder, String suffix) {
		int start = builder.length() - suffix.length();
		return start >= 0 && builder.indexOf(suffix, start) == start;
	}

	public static Map<String, String> toStringMap(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		if (pairs == null || pairs.length == 0) {
			return map;
		}
		if (pairs.length % 2 != 0) {
			throw new IllegalArgumentException("pairs must be even.");
		}
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	public static Map<String, String> toStringMap(AttributeMap attributes) {
		return attributes == null ? new HashMap<String, String>() : attributes.toMap();
	}

	/**
	 * Parses "scheme://k=v&k2=v2", "scheme://path?k=v" or plain "k=v&k2=v2" into a map.
	 */
	public static Map<String, String> URLRequest(String url) {
		if (url != null && url.indexOf('?') >= 0) {
			url = url.substring(url.indexOf('?') + 1);
		}
		return StringUtils.tobuildStringMap(url);
	}

	public static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parses the node string "protocol://service?k=v&..." that {@link URI#toNodeContextString()}
	 * writes. The node string holds no host part: name, host and port come from the parameters
	 * protocol.name, protocol.host and protocol.port.
	 */
	public static <T extends BaseURI> T valueOf(String uri, Class<T> type) {
		if (StringUtils.isBlank(uri)) {
			throw new IllegalArgumentException("uri is empty");
		}
		String text = uri.trim();
		int i = text.indexOf("://");
		if (i <= 0) {
			throw new IllegalArgumentException("uri has no protocol: " + uri);
		}
		String protocol = text.substring(0, i);
		Map<String, String> params = URLRequest(text.indexOf('?') >= 0 ? text : "");
		String name = params.get(Constants.PROTOCOL_NAME_KEY.name());
		String host = params.get(Constants.PROTOCOL_HOST_KEY.name());
		String port = params.get(Constants.PROTOCOL_PORT_KEY.name());
		try {
			return type.getConstructor(String.class, String.class, String.class, int.class, Map.class)
					.newInstance(protocol, name, host, StringUtils.isBlank(port) ? -1 : Integer.parseInt(port.trim()), params);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("uri can't be built: " + uri, e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		BaseURI other = (BaseURI) o;
		return port == other.port && Objects.equals(protocol, other.protocol) && Objects.equals(name, other.name)
				&& Objects.equals(host, other.host) && toMap().equals(other.toMap());
	}

	@Override
	public int hashCode() {
		return Objects.hash(protocol, name, host, port, toMap());
	}
}
