/*
 * Builds a provider or consumer configuration object from an XML document using Commons Digester.
 * provider() and consumer() each pair a target adapter class with its RuleSet in a Loader. Every
 * Loader entry point turns a path or stream plus charset into a Reader and passes it to load. load
 * disables external entity resolution, adds the rule set and parses.
 */
package cn.com.drabevia.asdk.config;

import cn.com.drabevia.asdk.config.rule.ConsumerRule;
import cn.com.drabevia.asdk.config.rule.ProviderRule;
import cn.com.drabevia.asdk.config.rule.adapter.ReferenceConfigAdapter;
import cn.com.drabevia.asdk.config.rule.adapter.ServiceConfigAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;
import org.xml.sax.SAXException;

/**
 * 基于xml配置文件的配置加载器，启动加载
 *
 */
public class ConfigStarter {
	
    /**
     * Loader whose rules are ProviderRule and whose result type is ServiceConfigAdapter.
     */
    public static Loader<ServiceConfigAdapter> provider() {
        return new Loader<ServiceConfigAdapter>(ServiceConfigAdapter.class, new ProviderRule());
    }
    
	/**
	 * Loader whose rules are ConsumerRule and whose result type is ReferenceConfigAdapter.
	 */
	public static Loader<ReferenceConfigAdapter> consumer() {	
		return new Loader<ReferenceConfigAdapter>(ReferenceConfigAdapter.class, new ConsumerRule());
	}
    
	/**
	 * target only fixes the generic result type; the object actually returned is whatever the
	 * Digester rules leave as root.
	 */
	public static class Loader<T> {
		private Class<T> target;
		private RuleSet rule;
		public Loader(Class<T> target, RuleSet rule) {
			this.target = target;
			this.rule = rule;
		}
		/**
		 * The charset name is resolved before the file is opened, so an unknown name throws and no
		 * stream is left open. The reader, and with it the file, is closed after parsing even when
		 * parsing fails.
		 */
		public T loadFromFile(String path, String charset) throws IOException, SAXException {
			Reader reader = toReader(path, charset);
			try {
				return load(reader, target, rule);
			} finally {
				reader.close();
			}
		}

		/**
		 * The stream-based overloads do not close input; the caller keeps ownership of the stream.
		 */
		public T loadFromStream(InputStream input, String charset) throws IOException, SAXException {
			return load(toReader(input, Charset.forName(charset)), target, rule);
		}
		
		public T loadFromFile(String path, Charset charset) throws IOException, SAXException {
			// The file is opened before the try, so it is closed in the finally only once the
			// reader exists.
			Reader reader = toReader(new FileInputStream(path), charset);
			try {
				return load(reader, target, rule);
			} finally {
				reader.close();
			}
		}
		
		public T loadFromStream(InputStream input, Charset charset) throws IOException, SAXException {
			return load(toReader(input, charset), target, rule);
		}
	}
	
	private static Reader toReader(String path, String charset) throws IOException {
		Charset cs = Charset.forName(charset);
		return toReader(new FileInputStream(new File(path)), cs);
	}
	
	private static Reader toReader(InputStream input, Charset charset) {
		return new InputStreamReader(input, charset);
	}
	
	/**
	 * The two features are set before the rule set is added and before parsing, so entity
	 * references in the input are not fetched. A ParserConfigurationException from the parser
	 * factory is rethrown wrapped in SAXException.
	 */
	private static <T> T load(Reader input, Class<T> target, RuleSet rule) throws IOException, SAXException {
		Digester digester = new Digester();
		// 禁止解析外部实体
		try {
			digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		digester.addRuleSet(rule);
		// parse returns the root object built by the rule set, inferred as T.
		return digester.parse(input);
	}	
}
