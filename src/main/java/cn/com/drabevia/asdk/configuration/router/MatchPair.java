package cn.com.drabevia.asdk.configuration.router;

import cn.com.drabevia.asdk.common.URI;

import java.util.HashSet;
import java.util.Set;

/**
 * 匹配对,包含了 批量匹配/反向 模式; 用于条件路由规则中;
 * 
 * 每一个 MatchPair 代表一个匹配对,配置文件中的key - value 的对,key就代表具体的规则key, value 就代表具体的值;
 * 非匹配规则覆盖匹配规则;
 */
public class MatchPair {

	/**
	 * 匹配规则
	 */
	private final Set<String> matches = new HashSet<String>();

	/**
	 * 非匹配 覆盖匹配的规则 ;
	 */
	private final Set<String> mismatches = new HashSet<String>();

	public boolean isMatch(String value) {
		return isMatch(value, null);
	}

	/**
	 * 配置中的规则 是否与目标值匹配
	 * 
	 * @param value : 目标值
	 * @param param : 外部的变量
	 * @return true - 规则与数据匹配 ; false - 不匹配;
	 */
	public boolean isMatch(String value, URI param) {

		// 处理"匹配"模式,只要有一个不匹配,则返回false;
		for (String match : matches) {
			// Every match pattern must accept the value. With no match patterns this step passes.
			if (!RouterUtil.isMatchGlobPattern(match, value, param)) {
				return false;
			}
		}

		// Any mismatch pattern that accepts the value rejects it, even after all match patterns
		// passed. With both sets empty, the result is true.
		for (String mismatch : mismatches) {
			if (RouterUtil.isMatchGlobPattern(mismatch, value, param)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 数据是否 匹配;
	 * 
	 * @param value : 目标值
	 * @param param : 外部的变量
	 * @return 匹配:true ; 非匹配:false;
	 */
	public boolean match(String value, URI param) {
		// 只要有一个匹配,则返回true;
		for (String match : matches) {
			// Returns true on the first hit, so with no match patterns the result is false.
			if (RouterUtil.isMatchGlobPattern(match, value, param)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when every mismatch pattern accepts the value, and also true when there are none.
	 */
	public boolean mismatch(String value, URI param) {

		// 只要有一个非匹配规则不满足,则返回false;
		for (String mismatch : mismatches) {
			if (!RouterUtil.isMatchGlobPattern(mismatch, value, param)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the live set; the rules are filled in through these accessors.
	 */
	public Set<String> matches() {
		return matches;
	}

	public Set<String> mismatches() {
		return mismatches;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("matches:");
		builder.append(matches);
		builder.append(",");
		builder.append("mismatches:");
		builder.append(mismatches);
		return builder.toString();
	}

}
