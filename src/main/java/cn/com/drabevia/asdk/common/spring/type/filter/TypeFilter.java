package cn.com.drabevia.asdk.common.spring.type.filter;

import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

import java.io.IOException;

/**
 * 类型过滤器接口，根据类的元数据判断类型是否匹配过滤规则。
 *
 */
public interface TypeFilter {

	/**
	 * 确定此过滤器是否类型与给定的元数据匹配。
	 *
	 * @param metadataReader 通过用于访问类的预解析信息提供的类的元数据读取器
	 * @param metadataReaderFactory 根据需要查询其他类的工厂
	 * @return 是否匹配
	 * @throws IOException 读取器异常
	 */
	boolean match(MetadataReader metadataReader, MetadataReaderFactory metadataReaderFactory)
			throws IOException;

}
