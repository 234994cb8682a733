/*
 * Finds implementations of an interface, either as classes carrying a given annotation or as
 * "name=class" lines in META-INF/services files named after the interface, and hands out instances
 * by name or by group. getServiceLoader keeps one loader per interface in a static map. The
 * constructor fills cachedClasses once, and the SPI annotation on the interface then sets the
 * default name and whether named instances are cached. getAdaptiveService goes through getService
 * and newService, using a URI or no-arg constructor. getActivateService and getPluginService
 * filter the cached classes by Activate or Plugin group and sort fresh instances; only the
 * Activate result is cached per group.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.annotation.Plugin;
import cn.com.drabevia.asdk.common.annotation.SPI;
import cn.com.drabevia.asdk.common.util.AesbComparator;
import cn.com.drabevia.asdk.common.util.AnnotationUtils;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * finder and loder implements class
 * 
 * finder mode 1:META-INF/services/group= implements class
 * 
 * finder mode 2:annotation
 * 
 * finder support singleton = true mode
 */
public class ServiceLoader<T> {

	private static final Logger logger = LoggerFactory.getLogger(ServiceLoader.class);
	private static final String SERVICE_PREFIX = "META-INF/services/";
	// add ServiceLoader map
	private static final ConcurrentMap<Class<?>, ServiceLoader<?>> SERVICE_LOADERS = new ConcurrentHashMap<Class<?>, ServiceLoader<?>>();
	// cached classname with key : implement class
	private final Map<String, Class<T>> cachedClasses = new ConcurrentHashMap<String, Class<T>>();
	// singleton: instance
	private final ConcurrentMap<String, T> cachedInstances = new ConcurrentHashMap<String, T>();
	// cached filter group
	private final ConcurrentMap<String, List<T>> cachedFilter = new ConcurrentHashMap<String, List<T>>(2);

	/**
	 * The interface whose implementations are looked up; loading requires classes assignable to
	 * it.
	 */
	private final Class<T> type;

	/**
	 * When this is an annotation type, classes carrying it are scanned before any services file is
	 * read.
	 */
	private Class<?> annotation;

	private ClassLoader classLoader;

	// default value
	private String defaultName = "true";

	/**
	 * Set from SPI.singleton() while loading; only when true does getService keep named instances
	 * in cachedInstances.
	 */
	private boolean singleton = false;

	// load over flag
	private volatile boolean init = false;

	/**
	 * Serialises newService within one loader, so construction for that loader runs one call at a
	 * time.
	 */
	private ReentrantLock lockInstance = new ReentrantLock();

	private ServiceLoader(Class<T> type, Class<?> annotation) {
		this(type, Thread.currentThread().getContextClassLoader(), annotation);
	}

	/**
	 * Falls back to this class's loader when the thread has no context class loader.
	 */
	private ServiceLoader(Class<T> type, ClassLoader classloader, Class<?> annotation) {
		this.type = type;
		this.classLoader = classloader;
		if (this.classLoader == null) {
			this.classLoader = getClass().getClassLoader();
		}
		this.annotation = annotation;
		// A new object always has init false here, so class loading happens eagerly during
		// construction.
		if (!init) {
			loadServiceClasses();
		}
	}

	public static <T> ServiceLoader<T> getServiceLoader(Class<T> type) {
		return getServiceLoader(type, null);
	}

	public static <T> ServiceLoader<T> getServiceLoader(Class<T> type, Class<?> annotation) {
		long startTime = System.currentTimeMillis();
		if (type == null) {
			if (logger.isErrorEnabled()) {
				logger.error("Service type == null");
			}
			throw new IllegalArgumentException("Service type == null");
		}
		if (!type.isInterface()) {
			throw new IllegalArgumentException("Extension type(" + type + ") is not interface!");
		}
		// putIfAbsent followed by a re-read makes racing callers share one loader. A losing thread
		// still builds and scans a loader that is then discarded. The annotation given with the
		// first stored loader is kept; later calls with another annotation get that existing
		// loader.
		ServiceLoader<T> loader = (ServiceLoader<T>) SERVICE_LOADERS.get(type);
		if (loader == null) {
			SERVICE_LOADERS.putIfAbsent(type, new ServiceLoader<T>(type, annotation));
			loader = (ServiceLoader<T>) SERVICE_LOADERS.get(type);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Initialize for '%s', time: %s ms", type.getName(),
					System.currentTimeMillis() - startTime));
		}
		return loader;
	}

	public T getAdaptiveService() {
		return getAdaptiveService(defaultName);
	}

	/**
	 * get class 
	 */
	public T getAdaptiveService(String name) {
		// "true" is the initial defaultName. If the SPI annotation sets no value, the name stays
		// "true" and resolves only if an entry was registered under that key.
		if ("true".equals(name)) {
			name = defaultName;
		}
		return getService(name, null);
	}

	/**
	 * A non-null uri makes newService look for a public constructor taking a URI instead of the
	 * no-arg one.
	 */
	public T getAdaptiveService(String name, URI uri) {
		if ("true".equals(name)) {
			name = defaultName;
		}
		return getService(name, uri);
	}

	/**
	 * matching the group collection ,onwer sort
	 * 
	 */
	public List<T> getActivateService(String group) {
		long startTime = System.currentTimeMillis();
		// group must not be null, because ConcurrentHashMap rejects null keys; an empty group
		// matches every class.
		List<T> groupList = cachedFilter.get(group);
		if (groupList != null) {
			return groupList;
		}
		List<Class<T>> clazzlist = new ArrayList<Class<T>>();
		Map<String, Class<T>> clazzMap = cachedClasses;
		for (Map.Entry<String, Class<T>> entry : clazzMap.entrySet()) {
			Class<T> clazz = entry.getValue();
			if (isMatchGroup(group, clazz)) {
				clazzlist.add(clazz);
			}
		}
		List<T> list = new ArrayList<T>();
		for (Class<T> cl : clazzlist) {
			try {
				// Each call that misses the cache builds new instances through the no-arg
				// constructor, separate from cachedInstances; classes that fail to construct are
				// logged and left out.
				list.add(cl.newInstance());
			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("clazz:" + cl + " has exception =" + e);
				}
			}
		}
		Collections.sort(list, AesbComparator.ACTIVATE_COMPARATOR);
		// If another thread stored a list for this group first, this call still returns its own
		// list, but later calls get the stored one.
		cachedFilter.putIfAbsent(group, list);
		if(logger.isDebugEnabled()){
			logger.debug(String.format("Component loaded time: %s ms", System.currentTimeMillis() - startTime));
		}
		return list;
	}

	/**
	 * matching the group collection ,onwer sort
	 * 
	 */
	public List<T> getPluginService(String group) {
		// Unlike getActivateService, nothing is cached, so every call returns new instances.
		List<Class<T>> clazzlist = new ArrayList<Class<T>>();
		Map<String, Class<T>> clazzMap = cachedClasses;
		for (Map.Entry<String, Class<T>> entry : clazzMap.entrySet()) {
			Class<T> clazz = entry.getValue();
			if (isMatchPluginGroup(group, clazz)) {
				clazzlist.add(clazz);
			}
		}
		List<T> list = new ArrayList<T>();
		for (Class<T> cl : clazzlist) {
			try {
				list.add(cl.newInstance());
			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("clazz:" + cl + " has exception =" + e);
				}
			}
		}
		Collections.sort(list, AesbComparator.PLUGIN_COMPARATOR);
		return list;
	}

	private boolean isMatchGroup(String group, Class<T> clazz) {
		if (group == null || group.length() == 0) {
			return true;
		}
		Activate activate = getActive(clazz);
		if (activate == null) {
			return true;
		}
		String[] groups = activate.type();
		if (groups == null || groups.length == 0) {
			return false;
		}
		for (String g : groups) {
			if (group.equals(g)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same rules as isMatchGroup, applied to the Plugin annotation's type list.
	 */
	private boolean isMatchPluginGroup(String group, Class<T> clazz) {
		if (group == null || group.length() == 0) {
			return true;
		}
		Plugin activate = getPlugin(clazz);
		if (activate == null) {
			return true;
		}
		String[] groups = activate.type();
		if (groups == null || groups.length == 0) {
			return false;
		}
		for (String g : groups) {
			if (group.equals(g)) {
				return true;
			}
		}
		return false;
	}

	private Activate getActive(Class<T> clazz) {
		if (clazz == null) {
			return null;
		}
		return clazz.getAnnotation(Activate.class);
	}

	private Plugin getPlugin(Class<T> clazz) {
		if (clazz == null) {
			return null;
		}
		return clazz.getAnnotation(Plugin.class);
	}

	public List<T> getAllService() {
		Map<String, Class<T>> allservice = cachedClasses;

		List<T> list = new ArrayList<T>();
		// Each key goes through getAdaptiveService, so singleton loaders return their cached
		// instances, and a key of "true" is swapped for defaultName.
		for (final Map.Entry<String, Class<T>> entrySet : allservice.entrySet()) {
			String name = entrySet.getKey();
			list.add(getAdaptiveService(name));
		}
		return list;
	}

	/**
	 * signleton instance object
	 */
	private T getService(String name, URI uri) {
		// Fast path without the lock; newService checks the cache again under the lock.
		T instance = cachedInstances.get(name);
		if (instance != null) {
			return instance;
		}
		instance = newService(name, uri);
		// Caching happens after newService releases its lock, so two threads can both build an
		// instance. putIfAbsent and the re-read make both return the one stored first.
		if (singleton && instance != null) {
			cachedInstances.putIfAbsent(name, instance);
			instance = cachedInstances.get(name);
		}
		return instance;
	}

	/**
	 * Returns null for an unknown name. With a uri, any failure to find or call the URI
	 * constructor also gives null. Without a uri, a failing no-arg constructor throws
	 * RuntimeException.
	 */
	private T newService(String name, URI uri) {
		T instance = null;
		lockInstance.lock();
		try {
			instance = cachedInstances.get(name);
			if (instance != null) {
				return instance;
			}
			Class<T> clazz = cachedClasses.get(name);
			if (null == clazz) {
				logger.warn("ServiceLoader[" + type.getName() + "]-->newService key=" + name + "  value is null");
				return null;
			}
			if (uri != null) {
				if (uri != null) {
					try {
						Constructor<T> constructor = clazz.getConstructor(URI.class);
						instance = constructor.newInstance(uri);
					} catch (Exception e) {
						instance = null;
					}

				}
			} else {
				try {
					instance = clazz.newInstance();
				} catch (Exception e) {
					throw new RuntimeException("clazz type = " + clazz + " newInstance is error or uri is null ", e);
				}
			}
		} finally {
			lockInstance.unlock();
		}
		return instance;
	}

	/**
	 * read classname
	 */
	private synchronized void loadServiceClasses() {

		if (init) {
			return;
		}
		if (annotation != null && annotation.isAnnotation()) {
			// parse package class with annotation
			loadFromAnnotation();
			// Services files are read only when the annotation scan registered nothing.
			if (cachedClasses.isEmpty()) {// unfind with annotation
				loadServiceClasses(SERVICE_PREFIX);
			}
		} else {
			loadServiceClasses(SERVICE_PREFIX);
		}
		init = true;
	}

	/**
	 * annotation plugin
	 */
	private void loadFromAnnotation() {
		try {
			// Classes are keyed by simple name, so two classes with the same simple name in
			// different packages overwrite each other.
			Set<String> urls = AnnotationUtils.getAnnotatedClasses(annotation.getName());
			if (urls == null || urls.size() == 0) {
				return;
			}
			for (String cls : urls) {
				Class<?> clazz = Class.forName(cls, true, classLoader);
				// Unlike parseLine, a class that does not implement type aborts the whole load;
				// the exception is rewrapped as RuntimeException below.
				if (!type.isAssignableFrom(clazz)) {
					throw new IllegalStateException("Error when load extension class(interface: "
							+ type + ", class line: " + clazz.getName() + "), class "
							+ clazz.getName() + "is not subtype of interface.");
				}
				Class<T> clazzType = (Class<T>) clazz;
				cachedClasses.put(clazz.getSimpleName(), clazzType);
			}
		} catch (Exception e) {
			throw new RuntimeException("ServiceLoader-->loadExtensionClasses error, annotation:"
					+ annotation.getName() + " type: " + type.getClass(), e);
		}
		/** default setting **/
		SPI spi = findSPIAnnotationName(type);
		if (spi == null) {
			return;
		}
		// A non-blank SPI value must name a registered key, otherwise loading fails with
		// IllegalArgumentException; a blank value leaves defaultName as "true".
		String value = spi.value();
		this.singleton = spi.singleton();
		if (!StringUtils.isBlank(value)) {
			if (cachedClasses.get(value) == null) {
				throw new IllegalArgumentException("class : " + type + " SPI value cannot find!");
			}
			defaultName = value;
		}
	}

	/**
	 * read config parameters from config
	 */
	private void loadServiceClasses(String prefix) {

		long startTime = System.currentTimeMillis();

		// Example: prefix "META-INF/services/" and type com.example.Codec give resource
		// "META-INF/services/com.example.Codec".
		String fullName = prefix + type.getName();
		try {
			Enumeration<URL> urls;
			if (this.classLoader == null) {
				urls = ClassLoader.getSystemResources(fullName);
			} else {
				urls = this.classLoader.getResources(fullName);
			}
			if (urls == null || !urls.hasMoreElements()) {
				return;
			}
			// Every resource with that name on the class path is read in turn; a later entry with
			// the same name replaces an earlier one.
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				BufferedReader reader = null;
				InputStream inputStream = null;

				// An exception while reading one file stops only that file; the loop continues
				// with the next URL.
				try {
					inputStream = url.openStream();
					reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
					String line = null;
					int indexNumber = 0;
					while ((line = reader.readLine()) != null) {
						indexNumber++;
						parseLine(type, url, line, indexNumber);
					}
				} catch (Exception y) {

				} finally {
					try {
						if (reader != null) {
							reader.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException y) {
						logger.error("type = " + type + " Error closing spi configuration file", y);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("ServiceLoader-->loadExtensionClasses error, prefix: "
					+ prefix + " type: " + type.getClass().getName(), e);
		}
		/** default setting **/
		SPI spi = findSPIAnnotationName(type);
		if (spi == null) {
			return;
		}
		String value = spi.value();
		this.singleton = spi.singleton();
		if (!StringUtils.isBlank(value)) {
			if (cachedClasses.get(value) == null) {
				throw new IllegalArgumentException("class : " + type + " SPI value cannot find!");
			}
			defaultName = value;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Annotation searching time: %s ms, class=%s", System.currentTimeMillis() - startTime, type.getName()));
		}
	}

	/**
	 * parse config parameters from config
	 * 
	 * @param type
	 * @param url
	 * @param line
	 * @param lineNumber
	 */
	private void parseLine(Class<T> type, URL url, String line, int lineNumber) {

		// Example: "json = com.example.JsonCodec # fast" loses its comment, splits at the first
		// '=', and registers key "json" for that class.
		if (StringUtils.isBlank(line))
			return;
		int ci = line.indexOf('#');
		if (ci >= 0)
			line = line.substring(0, ci);
		line = line.trim();
		if (line.length() <= 0)
			return;
		try {
			String name = null;
			String value = null;
			int i = line.indexOf('=');
			// A line with no '=' or starting with '=' leaves value null; it is printed to standard
			// error and skipped.
			if (i > 0) {
				name = line.substring(0, i).trim();
				value = line.substring(i + 1).trim();
			}
			if (value == null || value.length() <= 0) {
				System.err.println("非法设置:" + line);
				return;
			}
			// The class is initialised on loading; lookup and type errors are caught below,
			// printed and skipped, so one bad line does not stop the others.
			Class<?> clazz = Class.forName(value, true, this.classLoader);
			if (!type.isAssignableFrom(clazz)) {
				throw new IllegalStateException("Error when load extension class(interface: "
						+ type + ", class line: " + clazz.getName() + "), class "
						+ clazz.getName() + "is not subtype of interface.");
			}
			Class<T> clazzType = (Class<T>) clazz;
			cachedClasses.put(name, (clazzType));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private SPI findSPIAnnotationName(Class<?> clazz) {
		return clazz.getAnnotation(SPI.class);
	}

	public String toString() {
		return getClass().getName() + "[" + type.getName() + "]";
	}
}
