/*
 * Checks ServiceLoader lookups for the Greeter SPI, whose @SPI default name is "hello" and which
 * has two implementations.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.annotation.SPI;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ServiceLoaderTest {

	@SPI("hello")
	public interface Greeter {
		String greet();
	}

	public static class Hello implements Greeter {
		public String greet() {
			return "hello";
		}
	}

	public static class Bye implements Greeter {
		public String greet() {
			return "bye";
		}
	}

	@Test
	void readsNameClassLinesWithTheSpiDefaultAndSkipsBadLines() {
		ServiceLoader<Greeter> loader = ServiceLoader.getServiceLoader(Greeter.class);
		// No name and the name "true" both give the default "hello". An unknown name gives null,
		// not an exception. Only the two implementations are loaded.
		assertEquals("hello", loader.getAdaptiveService().greet());
		assertEquals("hello", loader.getAdaptiveService("true").greet());
		assertEquals("bye", loader.getAdaptiveService("bye").greet());
		assertNull(loader.getAdaptiveService("missing"));
		assertEquals(2, loader.getAllService().size());
	}
}
