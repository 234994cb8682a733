package cn.com.drabevia.asdk.common.spring.util;

import org.springframework.lang.Nullable;

/**
 * 字符串解析器的简单策略接口，从字符串到字符串的解析器。
 *
 */
public interface StringValueResolver {

	/**
	 * 解析给定的原始字符串值，返回其处理过的最终字符串。
	 *
	 * @param strVal 要解析的原始值(将永远不会是{@code null})
	 * @return 已解析的字符串值
	 */
	@Nullable
	String resolveStringValue(String strVal);

}
