/*
 * Records each object created for an element that carries an id attribute, and pushes that same
 * object again for any later element whose ref names it. The records sit in one per-thread map
 * shared by every instance, and the map is cleared when the rule is given a digester and when a
 * parse finishes.
 */
package cn.com.drabevia.asdk.config.rule;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 基于ObjectCreateRule:addRule(xx,new ObjectCreateRule(Class<?>)), digester.xml中配置<br/>
 * <code><xx id="A" .../> <br/>
 * ...<br/>
 * <xx ref="A" .../>
 */
public class ObjectCreateRule extends org.apache.commons.digester3.ObjectCreateRule {
	/**
	 * Keys are trimmed ids, and because the map is static, ids must be unique across all element
	 * types in one parse.
	 */
	private final static ThreadLocal<Map<String, Object>> temp_objs = new ThreadLocal<Map<String, Object>>() {
		protected Map<String, Object> initialValue() {
			return new HashMap<>();
		}
	};

	public ObjectCreateRule(Class<?> clazz) {
		super(clazz);
	}

	public ObjectCreateRule(String attributeName, Class<?> clazz) {
		super(attributeName, clazz);
	}

	public ObjectCreateRule(String className, String attributeName) {
		super(className, attributeName);
	}

	public ObjectCreateRule(String className) {
		super(className);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void begin(String namespace, String name, Attributes attributes) throws Exception {
		final String ref = attributes.getValue("ref");
		if (ref != null && !ref.trim().isEmpty()) {
			final Map map = temp_objs.get();
			final Object temp = map.get(ref.trim());
			if (temp != null) {
				// The class must match exactly, so a subclass instance or an object of another
				// adapter type is rejected.
				if (temp.getClass() == clazz) {
					// No super.begin runs here, but the inherited end still pops this top object,
					// which keeps the stack balanced.
					getDigester().push(temp);
				} else {
					throw new IllegalArgumentException(
							"The ref obj[" + temp.getClass().getName() + "] is not acceptable for target class:"
									+ clazz.getName());
				}
			} else {
				throw new SAXException("No such element which id is " + ref + ". You should define it first!");
			}
		} else {
			// With no ref, the new object is created first so that peek below returns it.
			super.begin(namespace, name, attributes);
			// add into map
			String id = attributes.getValue("id");
			if (id != null) {
				if ((id = id.trim()).isEmpty()) {
					throw new SAXException("The id attribute is empty");
				} else {
					final Map map = temp_objs.get();
					if (map.containsKey(id)) {
						throw new SAXException("Duplicate id:" + id);
					} else {
						map.put(id, getDigester().peek());
					}
				}
			}
		}

	}

	@Override
	public void setDigester(Digester digester) {
		super.setDigester(digester);
		// A parse that failed never reached finish, so its ids are dropped when the rules are
		// added for the next one.
		temp_objs.remove();
	}

	@Override
	public void finish() throws Exception {
		temp_objs.remove();
	}
}
