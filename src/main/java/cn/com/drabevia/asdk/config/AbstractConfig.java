package cn.com.drabevia.asdk.config;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.NotNull;
import cn.com.drabevia.asdk.common.annotation.Parameter;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the configuration beans. Their getters are flattened into the parameters of the URI
 * that a service is exported or referred with.
 */
public abstract class AbstractConfig extends DefaultLifecycle implements Serializable {

	private static final long serialVersionUID = 5536289438917046372L;

	protected transient Logger logger = LoggerFactory.getLogger(getClass());

	protected void appendParameters(Map<String, String> map, Object config) {
		appendParameters(map, config, "");
	}

	/**
	 * Puts the value of every public getter of a simple type (primitive, boxed or String) under its
	 * key: the @Parameter key as it is, else the prefix and the lower-cased property name. An empty
	 * value takes the annotation's default, or is left out. A null config adds nothing.
	 */
	protected void appendParameters(Map<String, String> map, Object config, String prefix) {
		if (config == null) {
			return;
		}
		for (Method method : config.getClass().getMethods()) {
			String property = propertyName(method);
			if (property == null || !isSimpleType(method.getReturnType())) {
				continue;
			}
			Parameter parameter = method.getAnnotation(Parameter.class);
			if (parameter != null && parameter.excluded()) {
				continue;
			}
			Object value;
			try {
				value = method.invoke(config);
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			NotNull notNull = method.getAnnotation(NotNull.class);
			if (value == null && notNull != null && notNull.value()) {
				throw new IllegalStateException(notNull.msg());
			}
			String key = parameter != null && parameter.key() != Constants.PARAMETERS.NONE
					? parameter.key().key().name() : prefix + property.toLowerCase();
			String str = value == null ? null : String.valueOf(value).trim();
			if (StringUtils.isEmpty(str)) {
				str = parameter == null ? null : parameter.def();
			}
			if (!StringUtils.isEmpty(str)) {
				map.put(key, str);
			}
		}
	}

	/**
	 * The registries flattened with the prefix, in the form URI.asList reads back; null for none.
	 */
	protected String appendParametersMap(List<RegistryConfig> list, String prefix) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		List<Map<String, String>> maps = new ArrayList<Map<String, String>>(list.size());
		for (RegistryConfig config : list) {
			Map<String, String> map = new HashMap<String, String>();
			appendParameters(map, config, prefix);
			maps.add(map);
		}
		return URI.parameter2EncodeStr(maps);
	}

	protected void appendInterfaceMethod(Map<String, String> map, Class<?> service, String version) {
		appendInterfaceMethod(map, new Class<?>[] { service }, version);
	}

	/**
	 * Publishes the methods of the interfaces under "scenarios": one interface as it is, more as
	 * bracketed groups.
	 */
	protected void appendInterfaceMethod(Map<String, String> map, Class<?>[] services, String version) {
		if (services == null || services.length == 0) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		for (Class<?> service : services) {
			String methods = getMethods(service, version);
			builder.append(services.length > 1 ? "[" + methods + "]" : methods);
		}
		map.put(Constants.COMMON_SCENARIOS_CATEGORY.name(), builder.toString());
	}

	/**
	 * The interface's methods as "class/version=method(version:v),...".
	 */
	protected String getMethods(Class<?> clazz, String version) {
		StringBuilder builder = new StringBuilder(clazz.getName()).append('/').append(version).append('=');
		Method[] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append(methods[i].getName()).append("(version:").append(getMethodVersion(methods[i])).append(')');
		}
		return builder.toString();
	}

	public String getMethodVersion(Method method) {
		return "1.0.0";
	}

	protected void checkNotNull(String value) {
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("value is null or empty");
		}
	}

	private static String propertyName(Method method) {
		if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers())
				|| method.getDeclaringClass() == Object.class) {
			return null;
		}
		String name = method.getName();
		if (name.startsWith("get") && name.length() > 3) {
			return name.substring(3);
		}
		if (name.startsWith("is") && name.length() > 2) {
			return name.substring(2);
		}
		return null;
	}

	private static boolean isSimpleType(Class<?> type) {
		return (type.isPrimitive() && type != void.class) || type == String.class || type == Character.class
				|| Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang.")
				|| type == Boolean.class;
	}
}
