package cn.com.drabevia.asdk.common.spring.util;

import java.util.Comparator;
import java.util.Map;

/**
 * 用于基于字符串的路径匹配的策略接口。
 *
 * <p>示例有<code>"/WEB-INF/*.xml"</code>，<code>"/WEB-INF/&#42;&#42;/*.xml"</code>
 * 和 <code>"/WEB-INF/{@code&#42;&#42;}/$servlet.xml"</code>.
 *
 */
public interface PathMatcher {

	/**
	 * 给定路径是否是pattern。
	 * <p>例如，这个方法可能会检查“{@code *}”和“{@code ?}”的出现；
	 * “{@code *}”表示零个或多个字符，“{@code ?}”表示一个字符。
	 * <p><i>注意</i>：为了在{@link #match}方法中提高效果，
	 * pattern 应该能被该方法鉴别。 因此，可以返回{@code true}，
	 * 即使在实际pattern无效的情况下。
	 *
	 * @param path 用于检查的路径
	 * @return 给定路径是否是pattern
	 */
	boolean isPattern(String path);

	/**
	 * 给定路径是否是与给定<i>完全</i>匹配pattern匹配。
	 *
	 * @param pattern 要匹配的pattern
	 * @param path 要测试的路径
	 * @return pattern是否与给定路径相匹配<code>true</code>;
	 * 否则返回 <code>false</code>
	 */
	boolean match(String pattern, String path);

	/**
	 * 给定路径的开头是否与给定的pattern匹配。
	 *
	 * @param pattern pattern 用来匹配
	 * @param path 用于检查的路径
	 * @return 给定路径开头是否与给定的
	 * pattern{@code true}；否则返回{@code false}
	 */
	boolean matchStart(String pattern, String path);

	/**
	 * 给定完整路径，返回该路径的pattern中的部分。
	 * 对于给定的完整路径“{@code com/t1/site/products}”，
	 * 并且<code>test</code> 的pattern “{@code com/t1/&#42;&#42;}”，该方法应该返回
	 * “{@code site/products}”。
	 * <p>
	 * 测试pattern应该仅匹配路径，
	 * 即在给定<code>test</code> pattern的情况下，有效路径的开始无效必须声明为＃
	 * {@link IllegalArgumentException}。
	 *
	 * @param pattern PathMatcher <code>#match</code>有效的pattern
	 * @param path    用于检查完整路径
	 * @return 给定完整路径的pattern部分
	 * @throws IllegalArgumentException 没有给定路径填充给定的pattern
	 */
	String extractPathWithinPattern(String pattern, String path);

	/**
	 * 给定pattern和完整路径，提取
	 * pattern中声明的URI模板变量值。
	 * <p>例如，给出pattern：<code>&#47;hotels&#47;{hotel}</code>和路径：
	 * <code>&#47;hotels&#47;1</code>，该方法应返回一个带有单个变量
	 * <code>&#47;hotels&#47;{hotel}</code>映射的模板：
	 * 变量名为<code>hotel</code>，值为<code>1</code>。
	 *
	 * @param pattern 具有URI模板的可选变量的pattern
	 * @param path    用于检查完整路径
	 * @return 给定完整路径后的变量
	 * @throws IllegalStateException 如果pattern无效，或者路径与pattern不匹配
	 */
	Map<String, String> extractUriTemplateVariables(String pattern, String path);

	/**
	 * 给定pattern和路径，返回要匹配比较器
	 *
	 * @param path 表示要匹配路径
	 * @return 要匹配的比较器
	 */
	Comparator<String> getPatternComparator(String path);

	/**
	 * Combines two patterns. 两个模式可能匹配任何路径。
	 * <p>例如：
	 * <ul>
	 * <li>combine("/hotels/&#42;", "/booking") => "/hotels/booking"</li>
	 * <li>combine("/hotels/&#42;&#42;", "/booking") => "/hotels/&#42;&#42;/booking"</li>
	 * </ul>
	 *
	 * @param pattern1 模式
	 * @param pattern2 模式
	 * @return 两种模式的结合生成的pattern
	 */
	String combine(String pattern1, String pattern2);
}
