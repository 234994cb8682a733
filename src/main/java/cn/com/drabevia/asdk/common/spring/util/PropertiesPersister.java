package cn.com.drabevia.asdk.common.spring.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * 可扩展存储机制的{@link java.util.Properties}存放策略接口
 * 用于依赖普通字节或字符流的机制。 允许插入自定义编码策略。
 *
 */
public interface PropertiesPersister {

	/**
	 * 将属性从给定的{@code InputStream}加载到给定
	 * 的{@code Properties}实例中。
	 *
	 * @param props 要加载到的 Properties对象
	 * @param is    要使用的InputStream
	 * @throws IOException 在 I/O 错误的情况下
	 */
	void load(Properties props, InputStream is) throws IOException;

	/**
	 * 将属性从给定的{@code Reader}加载到给定的
	 * {@code Properties}实例中。
	 *
	 * @param props 到目前为止加载到的 Properties 对象
	 * @param reader 用作 Reader
	 * @throws IOException 在  I/O 错误的情况下
	 */
	void load(Properties props, Reader reader) throws IOException;

	/**
	 * 将给定{@code Properties}的属性写入给定
	 * 的{@code OutputStream}。
	 *
	 * @param props 要从中加载的Properties对象
	 * @param os    要使用的OutputStream
	 * @param header Properties文件的描述
	 * @throws IOException 在 I/O 错误的情况下
	 */
	void store(Properties props, OutputStream os, String header) throws IOException;

	/**
	 * 将给定{@code Properties}的属性写入给定
	 * 的{@code Writer}。
	 *
	 * @param props 要从中加载的Properties对象
	 * @param writer 要使用的Writer
	 * @param header Properties文件的描述
	 * @throws IOException 在  I/O 错误的情况下
	 */
	void store(Properties props, Writer writer, String header) throws IOException;

	/**
	 * 将属性从给定的{@code InputStream}加载到给定
	 * 的{@code Properties}实例中。
	 *
	 * @param props 要加载到的Properties对象
	 * @param is    要使用的InputStream
	 * @throws IOException 在  I/O 错误的情况下
	 */
	void loadFromXml(Properties props, InputStream is) throws IOException;

	/**
	 * 将给定{@code Properties}的属性写入给定
	 * 的{@code OutputStream}。
	 *
	 * @param props 要从中加载的Properties对象
	 * @param os    要使用的OutputStream
	 * @param header Properties文件的描述
	 * @throws IOException 在 I/O 错误的情况下
	 */
	void storeToXml(Properties props, OutputStream os, String header) throws IOException;

	/**
	 * 将给定{@code Properties}的属性写入给定
	 * 的{@code OutputStream}。
	 *
	 * @param props 要从中加载的Properties对象
	 * @param os    要使用的OutputStream
	 * @param header Properties文件的描述
	 * @param encoding 要使用的编码
	 * @throws IOException 在 I/O 错误的情况下
	 */
	void storeToXml(Properties props, OutputStream os, String header, String encoding) throws IOException;

}
