package cn.com.drabevia.asdk.common.util;

import java.net.URL;

/**
 * Locates the class path entries to scan for annotations.
 */
public final class ClasspathUrlFinder {

    private ClasspathUrlFinder() {
    }

    /**
     * One URL per entry of the java.class.path system property (directories and jars), in order.
     */
    public static URL[] findClassPaths() {
        return org.scannotation.ClasspathUrlFinder.findClassPaths();
    }
}
