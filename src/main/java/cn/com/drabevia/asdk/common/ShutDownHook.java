/*
 * Tears down registered objects and classes when the JVM exits. The static initializer registers
 * the shared instance as a shutdown hook thread. run calls shutDown, whose compare-and-set flag
 * lets it proceed at most once: it calls public no-arg destroy and then close on each object, then
 * on each class. shutDownObject and shutDownClass are public and do not check the flag.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShutDownHook implements Runnable {
	private static Set<Object> shutDown = new ConcurrentHashSet<Object>();

	private static Set<Class<?>> shutDownClass = new ConcurrentHashSet<Class<?>>();

	/**
	 * Set to true by the first shutDown call; any later call returns without doing anything.
	 */
	private static AtomicBoolean destory = new AtomicBoolean(false);

	private static final ShutDownHook hook = new ShutDownHook();
	
	static{
		Thread th = new Thread(hook);
		Runtime.getRuntime().addShutdownHook(th);
	}

	public static Runnable getShutDownHook() {
		return hook;
	}

	public static void addShutDown(Object object) {
		shutDown.add(object);
	}

	public static void addShutDown(Class<?> clazz) {
		shutDownClass.add(clazz);
	}

	private static void shutDown() {
		if (!destory.compareAndSet(false, true)) {// get destory lock. if
													// failed return without
													// any handle
			return;
		}
		shutDownObject();
		shutDownClass();
	}

	public static void shutDownObject() {
		if (shutDown.size() == 0) {
			return;
		}

		for (Object obj : shutDown) {
			if (obj == null) {
				continue;
			}
			Class<?> clazz = obj.getClass();
			try {
				// Both destroy and close are tried on every object; a missing method or a thrown
				// exception is ignored.
				Method method = clazz.getMethod("destroy");
				method.invoke(obj);
			} catch (Exception e) {

			}
			try {
				Method method = clazz.getMethod("close");
				method.invoke(obj);
			} catch (Exception e) {

			}
		}
	}

	public static void shutDownClass() {
		if (shutDownClass.size() == 0) {
			return;
		}
		for (Class<?> clazz : shutDownClass) {
			if (clazz == null) {
				continue;
			}
			try {
				Method method = clazz.getMethod("destroy");
				// invoke with a null target works only for static methods; for instance methods it
				// throws, and that is ignored.
				method.invoke(null);
			} catch (Exception e) {
			}
			try {
				Method method = clazz.getMethod("close");
				method.invoke(null);
			} catch (Exception e) {
			}
		}
	}

	public void run() {
		shutDown();
	}
}
