package cn.com.drabevia.asdk.configuration.router;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.Rule;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Map;
import java.util.TreeMap;

/**
 * 条件路由工具: 解析场景路由节点(router)下的规则, 以及规则中的通配匹配;
 * <p>
 * A rule is one decoded child of the router node, for example
 * 
 * <pre>
 * rulecode://name=R1&amp;enable=true&amp;host=10.1.*,10.2.0.5&amp;port!=20881&amp;zone=$region
 * </pre>
 * 
 * "name" is the rule name (required; the consumer relation selects the rule by its "rulename"),
 * "enable" (or "useable" when "enable" is absent) switches it, default true. Every other
 * "key=patterns" adds match patterns and every "key!=patterns" adds mismatch patterns to the
 * {@link MatchPair} of that key. A key names a value of the provider URI, see
 * {@link #getValue(URI, String)}. Keys with a blank pattern are ignored.
 */
public class RouterUtil {

	private static final Logger logger = LoggerFactory.getLogger(RouterUtil.class);

	private static final String NAME_KEY = "name";

	private static final String ENABLE_KEY = "enable";

	private static final String USEABLE_KEY = "useable";

	/**
	 * A key ending with this marker ("port!=20881") holds mismatch patterns.
	 */
	private static final String MISMATCH_MARKER = "!";

	private RouterUtil() {
	}

	/**
	 * 解析一条路由规则
	 * 
	 * @param rulecode : 解码后的规则串, 如 "rulecode://name=R1&amp;host=10.1.*"
	 * @return null for a blank string, otherwise a {@link ConditionRule}
	 * @throws IllegalArgumentException when the rule has no name
	 */
	public static Rule parseRule(String rulecode) throws Exception {
		if (StringUtils.isBlank(rulecode)) {
			return null;
		}
		Map<String, String> params = StringUtils.tobuildStringMap(rulecode);
		String name = trim(params.get(NAME_KEY));
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("Rule without name: " + rulecode);
		}
		String enable = trim(params.get(ENABLE_KEY));
		if (StringUtils.isBlank(enable)) {
			enable = trim(params.get(USEABLE_KEY));
		}

		// Sorted by key, so that equal rule strings give equal rules and logs.
		Map<String, MatchPair> conditions = new TreeMap<String, MatchPair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey().trim();
			boolean mismatch = key.endsWith(MISMATCH_MARKER);
			if (mismatch) {
				key = key.substring(0, key.length() - MISMATCH_MARKER.length()).trim();
			}
			if (key.isEmpty() || NAME_KEY.equals(key) || ENABLE_KEY.equals(key) || USEABLE_KEY.equals(key)) {
				continue;
			}
			String pattern = trim(entry.getValue());
			if (StringUtils.isBlank(pattern)) {
				continue;
			}
			MatchPair pair = conditions.get(key);
			if (pair == null) {
				pair = new MatchPair();
				conditions.put(key, pair);
			}
			if (mismatch) {
				pair.mismatches().add(pattern);
			} else {
				pair.matches().add(pattern);
			}
		}

		Rule rule = new ConditionRule(name, StringUtils.isBlank(enable) || Boolean.parseBoolean(enable), conditions);
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("路由规则解析[%s] --> %s", rulecode, rule));
		}
		return rule;
	}

	/**
	 * The value of the provider URI that a rule key names: "host", "port", "address" (host:port)
	 * and "protocol" are the URI's own fields, any other key is a URI parameter (for example
	 * "application", "zone", "physicalgroup", "version"). Null when the URI has no such parameter.
	 */
	public static String getValue(URI uri, String key) {
		if (uri == null || StringUtils.isBlank(key)) {
			return null;
		}
		if ("host".equals(key)) {
			return uri.getHost();
		}
		if ("port".equals(key)) {
			return String.valueOf(uri.getPort());
		}
		if ("address".equals(key)) {
			return uri.getHost() + ":" + uri.getPort();
		}
		if ("protocol".equals(key)) {
			return uri.getProtocol();
		}
		return uri.getParameter(key);
	}

	/**
	 * 通配匹配: pattern 为逗号分隔的多个候选, 任意一个候选匹配即为匹配;
	 * <p>
	 * A candidate "$key" stands for the value {@link #getValue(URI, String)} gives for param, and
	 * is compared literally; it matches nothing when param is null or has no such value. Any
	 * other candidate is a glob, see {@link #isMatchGlobPattern(String, String)}. Blank
	 * candidates are skipped, and a null value is taken as "".
	 * 
	 * @param pattern : 规则中的值, 如 "10.1.*,10.2.0.5"
	 * @param value : 目标值
	 * @param param : 外部的变量
	 */
	public static boolean isMatchGlobPattern(String pattern, String value, URI param) {
		if (pattern == null) {
			return false;
		}
		for (String candidate : pattern.split(",")) {
			candidate = candidate.trim();
			if (candidate.isEmpty()) {
				continue;
			}
			if (candidate.startsWith("$")) {
				String variable = getValue(param, candidate.substring(1).trim());
				if (variable != null && variable.equals(value == null ? "" : value)) {
					return true;
				}
				continue;
			}
			if (isMatchGlobPattern(candidate, value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One glob: "*" stands for any run of characters (also none) and may appear anywhere and more
	 * than once; everything else is compared exactly, case-sensitively. A null value is taken as
	 * "", so "*" matches a missing value too.
	 */
	public static boolean isMatchGlobPattern(String pattern, String value) {
		if (pattern == null) {
			return false;
		}
		if (value == null) {
			value = "";
		}
		if (pattern.indexOf('*') < 0) {
			return pattern.equals(value);
		}
		String[] parts = pattern.split("\\*", -1);
		String first = parts[0];
		String last = parts[parts.length - 1];
		if (!value.startsWith(first)) {
			return false;
		}
		int start = first.length();
		int end = value.length() - last.length();
		if (end < start || !value.endsWith(last)) {
			return false;
		}
		// The parts between stars must appear in order between the prefix and the suffix; taking
		// the leftmost place of each leaves the most room for the next.
		for (int i = 1; i < parts.length - 1; i++) {
			int found = value.indexOf(parts[i], start);
			if (found < 0 || found + parts[i].length() > end) {
				return false;
			}
			start = found + parts[i].length();
		}
		return true;
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}

}
