/*
 * Tests the registry URI in three ways: encoding a provider URI into a node string and parsing it
 * back, reading its parameters through runtimeParameter, and writing a service-code string holding
 * only the parameters a remote one lacks.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.util.URIUtils;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class URITest {

	/**
	 * The scenarios value deliberately contains '/', which the encoding must hide.
	 */
	private static URI provider() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("protocol.name", "abus");
		map.put("protocol.host", "127.0.0.1");
		map.put("protocol.port", "20880");
		map.put("application", "providerDemo");
		map.put("service", "M0001");
		map.put("version", "1.0.0");
		map.put("generic", "true");
		map.put("scenarios", "[demo.Hello/1.0.0=say(version:2.0.0)]");
		return new URI("provider", "abus", "127.0.0.1", 20880, map);
	}

	@Test
	void providerNodeStringReadsBackIntact() {
		URI uri = provider();
		String node = URI.encode(uri);
		// The encoded string has no '/', so it can stand as one path segment even though a
		// parameter value holds one.
		assertFalse(node.contains("/"), node);

		// The node string is decoded with URIUtils.toDecode before valueOf parses it.
		URI back = URI.valueOf(URIUtils.toDecode(node));
		assertEquals("provider", back.getProtocol());
		assertEquals("abus", back.getName());
		assertEquals("127.0.0.1", back.getHost());
		assertEquals(20880, back.getPort());
		assertEquals("M0001", back.getService());
		assertTrue(back.getGeneric());
		assertEquals("[demo.Hello/1.0.0=say(version:2.0.0)]", back.getScenariosCodes());
		assertEquals(uri.toServiceKey(), back.toServiceKey());
		// Equality and hash code must both survive the round trip, as must the service key.
		assertEquals(uri, back);
		assertEquals(uri.hashCode(), back.hashCode());
	}

	@Test
	void runtimeParameterHoldsTheUrisOwnParameters() {
		URI uri = provider();
		assertEquals("providerDemo", uri.runtimeParameter().get("application", null));
		assertTrue(uri.runtimeParameter().getBoolean(Constants.COMMON_GENERIC_KEY, false));
		// A parameter set after an earlier runtimeParameter call is still seen there, and "3000"
		// reads back as the int 3000.
		uri.setParameter("timeout", "3000");
		assertEquals(3000, uri.runtimeParameter().getInt(Constants.COMMON_TIMEOUT_KEY, 0));
	}

	@Test
	void servicesCodeWritesOnlyAbsentProperties() {
		URI uri = provider();
		// The remote side already has service and timeout.
		Map<String, String> remote = URI.URLRequest("servicecode://service=M0001&timeout=5");
		StringBuilder builder = new StringBuilder();
		Map<String, String> append = uri.toServicesCode(builder, uri.toMap(), remote, new HashMap<String, String>(),
				uri.getService());
		// Only useable, priority and async are written, in that order, and the returned map holds
		// exactly those three entries.
		assertEquals("servicecode://useable=true&priority=0&async=0", builder.toString());
		assertEquals(3, append.size());
	}
}
