package cn.com.drabevia.asdk.common.util;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 * Class loading helpers.
 */
public final class ClassUtils {

    private static final Logger logger = LoggerFactory.getLogger(ClassUtils.class);

    private ClassUtils() {
    }

    /**
     * Loads and initialises a class, so its static initialiser runs (e.g. to register itself).
     * Every failure, a missing class included, is logged at debug level and swallowed.
     *
     * @param className   fully qualified name
     * @param classLoader loader to use; null means the thread context loader, else this class's
     *                    loader
     * @return the class, or null if it could not be loaded or initialised
     */
    public static Class<?> load(String className, ClassLoader classLoader) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        ClassLoader loader = classLoader;
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        if (loader == null) {
            loader = ClassUtils.class.getClassLoader();
        }
        try {
            return Class.forName(className, true, loader);
        } catch (Throwable t) {
            if (logger.isDebugEnabled()) {
                logger.debug("class [" + className + "] not loaded: " + t);
            }
            return null;
        }
    }
}
