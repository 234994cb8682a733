package cn.com.drabevia.asdk.monitor.jmx;

import cn.com.drabevia.asdk.core.monitor.tag.Tag;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Builds a JMX name from a domain and tags: each tag becomes a key property, and a value holding
 * a character JMX reserves is quoted.
 */
class ObjectNameBuilder {

	private final String domain;
	private final Hashtable<String, String> properties = new Hashtable<>();

	private ObjectNameBuilder(String domain) {
		this.domain = domain;
	}

	static ObjectNameBuilder forDomain(String domain) {
		return new ObjectNameBuilder(domain);
	}

	ObjectNameBuilder addProperty(Tag tag) {
		String value = tag.getValue() == null ? "" : tag.getValue();
		properties.put(tag.getKey(), value.matches(".*[,=:\"*?\\n].*") ? ObjectName.quote(value) : value);
		return this;
	}

	/**
	 * @throws IllegalArgumentException when the name is not valid, as with no tags at all
	 */
	ObjectName build() {
		try {
			return new ObjectName(domain, properties);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid object name for domain " + domain + ": " + properties, e);
		}
	}
}
