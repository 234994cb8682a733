/*
 * Serves provider addresses from a static list in the registry's parameters instead of querying a
 * remote registry. startInternal splits the list into bracketed entries, parses each into an
 * address and files it under a four-part service key and a protocol. getInstances walks from the
 * most specific key to the all-wildcard key and returns the first non-empty match for the
 * requested protocol.
 */
package cn.com.drabevia.asdk.registry.nativer;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeDiscovery extends AbstractDiscovery implements DiscoveryClient {

	static class Keys {
		public static final String USES = "uses";
	}

	private static final Logger logger = LoggerFactory.getLogger(NativeDiscovery.class);

	// 用于是否需要重复获取远端服务信息的判断
	private AtomicBoolean init = new AtomicBoolean();
	/**
	 * Maps a service key, padded to four slash-separated parts, to protocol and then to addresses.
	 * It is replaced as a whole at start and only read afterward.
	 */
	private Map<String, Map<String, Set<URI>>> providers = new HashMap<String, Map<String, Set<URI>>>();
	/** The natives of the registry itself, which a backup registry doesn't share with the master. */
	private final String natives;

	public NativeDiscovery(URI registryUri, String natives) {
		super(registryUri, null);
		this.natives = natives;
	}

	@Override
	protected void startInternal() throws LifecycleException {
		Map<String, Map<String, Set<URI>>> providersMap = new HashMap<String, Map<String, Set<URI>>>();

		// Start fails when the native provider parameter is missing or empty, except for a provider,
		// which lists no providers.
		if (StringUtils.isEmpty(natives) && !"provider".equals(registerUri.getProtocol())) {
			throw new LifecycleException("Native providers is not defined.");
		}
		// A null list is treated as empty, so a provider registry with no natives starts with no
		// entries.
		Spliter spliter = new Spliter('[', ']', natives == null ? "" : natives);
		while (spliter.hasNext()) {
			String provider = spliter.next();
			if (logger.isInfoEnabled()) {
				logger.info(String.format("Adding new native provider:[%s]", provider));
			}
			try {
				// An IllegalArgumentException from a malformed query parameter is not wrapped and
				// leaves start directly.
				parseProviders(provider, providersMap);
			} catch (URISyntaxException e) {
				throw new LifecycleException(e);
			}
			this.providers = providersMap;
		}
		super.startInternal();
	}

	// [protocol://user@host:port/key?uses=key1,key2], or protocol:host:port as RegistryConfig documents it
	private void parseProviders(String provider, Map<String, Map<String, Set<URI>>> providersMap)
			throws URISyntaxException {
		java.net.URI uri = new java.net.URI(provider.contains("://") ? provider : provider.replaceFirst(":", "://"));
		String scheme = uri.getScheme();
		String host = uri.getHost();
		int port = uri.getPort();
		String query = uri.getQuery();
		Map<String, String> parameters = new HashMap<String, String>();
		if (StringUtils.isNotEmpty(query)) {
			// Spaces around "&" and "=" are ignored. Each parameter must be exactly one key and
			// one value, so "a=b=c" or "a" fails.
			String[] kvs = query.split("\\s*\\&\\s*");
			for (String parameter : kvs) {
				String[] kv = parameter.split("\\s*=\\s*");
				if (kv.length != 2) {
					throw new IllegalArgumentException("Parameter mismatch: " + parameter);
				}
				parameters.put(kv[0], kv[1]);
			}
		}
		URI providerURI = new URI("provider", scheme, host, port, parameters);
		String uses = providerURI.getParameter(Keys.USES);
		if (StringUtils.isEmpty(uses)) {
			// With no uses list, the address is filed under the all-wildcard key, which
			// getInstances tries last.
			addToCache(scheme, "*/*/*/*", providerURI, providersMap);
			return;
		}
		for (String use : uses.split("\\s*,\\s*")) {
			addToCache(scheme, use.replaceAll("@", "/"), providerURI, providersMap);
		}

	}

	private void addToCache(String scheme, String key, URI providerURI,
			Map<String, Map<String, Set<URI>>> providersMap) {
		key = formatKey(key);
		Map<String, Set<URI>> providers = providersMap.get(key);
		if (providers == null) {
			providersMap.put(key, providers = new HashMap<String, Set<URI>>());
		}
		Set<URI> uris = providers.get(scheme);
		if (uris == null) {
			providers.put(scheme, uris = new HashSet<URI>());
		}
		uris.add(providerURI);
	}

	private static String formatKey(String key) {
		String[] keys = key.split("\\s*/\\s*");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			if (i <= keys.length - 1) {
				builder.append(keys[i]);
			} else {
				builder.append("*");
			}
			if (i < 3) {
				builder.append("/");
			}
		}

		return builder.toString();
	}

	@Override
	public boolean isSinceModified(long timestamp) {
		// Only the first caller across threads gets true.
		return init.compareAndSet(false, true);
	}

	@Override
	public Map<String, Set<URI>> getServices() {
		// 本地注册只有配置的提供者：按 uses 键列出
		Map<String, Set<URI>> services = new HashMap<String, Set<URI>>();
		for (Map.Entry<String, Map<String, Set<URI>>> entry : providers.entrySet()) {
			Set<URI> uris = new HashSet<URI>();
			for (Set<URI> byProtocol : entry.getValue().values()) {
				uris.addAll(byProtocol);
			}
			services.put(entry.getKey(), uris);
		}
		return services;
	}

	@Override
	protected void refreshKey(String url) {
		// NOP
	}

	@Override
	protected void getInstances(String indentify, String protocol, Set<URI> uris) {
		// 逆向读取至少一个地址
		Scanner scanner = new Scanner(indentify);
		Set<URI> temp;
		while (scanner.hasNext()) {
			// Stops at the first key that has addresses for the protocol, so a specific entry
			// hides wildcard ones.
			temp = filter(this.providers.get(scanner.next()), protocol);
			if (temp != null) {
				uris.addAll(temp);
				break;
			}
		}
	}

	private Set<URI> filter(Map<String, Set<URI>> map, String protocol) {
		if (map == null) {
			return null;
		}
		Set<URI> temp = map.get(protocol);
		// A missing or empty set yields null, so the scan moves on to a broader key.
		if (temp == null || temp.isEmpty()) {
			return null;
		}
		return temp;
	}

	private static class Scanner {

		private final String[] keys;
		private int index;
		private String next;

		public Scanner(String key) {
			key = formatKey(key);
			this.keys = key.split("\\s*/\\s*");
			this.index = this.keys.length - 1;
		}

		public boolean hasNext() {
			if (index < -1) {
				return false;
			}
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < keys.length; i++) {
				if (i <= index) {
					builder.append(keys[i]);
				} else {
					builder.append("*");
				}
				if (i != keys.length - 1) {
					builder.append("/");
				}
			}
			next = builder.toString();
			index--;

			return true;
		}

		public String next() {
			return next;
		}
	}

	private static class Spliter {
		private final char start;
		private final char end;
		private final char[] content;
		private int index;
		private String next;

		public Spliter(char start, char end, String content) {
			super();
			this.start = start;
			this.end = end;
			this.content = content.toCharArray();
		}

		public boolean hasNext() {
			if (index + 1 >= content.length) {
				return false;
			}
			int len = content.length;
			int startIndex = -1, endIndex = -1;
			char nextChar;
			while (index < len) {
				nextChar = nextChar();
				if (nextChar == start) {
					startIndex = index;
					break;
				}
			}
			if (startIndex == -1) {
				return false;
			}
			while (index < len) {
				nextChar = nextChar();
				if (nextChar == end) {
					// index already points past the end char, so index - 1 is its position, and
					// copyOfRange excludes it. For "[ab]" this gives start 1, end 3 and the text
					// "ab".
					endIndex = index - 1;
					break;
				}
			}
			// Text after an unclosed start char is dropped.
			if (endIndex == -1) {
				return false;
			}
			char[] chs = Arrays.copyOfRange(content, startIndex, endIndex);
			next = new String(chs);
			return true;
		}

		public String next() {
			return next;
		}

		private char nextChar() {
			return content[index++];
		}
	}

}
