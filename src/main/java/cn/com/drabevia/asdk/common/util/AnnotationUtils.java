/*
 * Finds the names of classes that carry a given annotation by scanning archives with AnnotationDB.
 * By default it scans the classpath URLs from ClasspathUrlFinder. A scan failure and an annotation
 * with no hits both give an empty set rather than null.
 */
package cn.com.drabevia.asdk.common.util;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import commons.scannotation.AnnotationDB;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class AnnotationUtils {


    private static final Logger logger = LoggerFactory.getLogger(AnnotationUtils.class);


    public static Set<String> getAnnotatedClasses(String annotation) {
        return getAnnotatedClasses(annotation, getJarUrls());
    }

    public static Set<String> getAnnotatedClasses(String annotation, URL[] urls) {
        AnnotationDB annotationDB = new AnnotationDB();
        // Method, field and parameter indexing are switched off, so the scan records only
        // type-level annotations, which is all the final index lookup reads.
        annotationDB.setScanMethodAnnotations(false);
        annotationDB.setScanFieldAnnotations(false);
        annotationDB.setScanParameterAnnotations(false);
        try {
            logger.debug("Scan annotated class: begin");
            annotationDB.scanArchives(urls);
            logger.debug("Scan annotation: end");
        } catch (Exception e) {
            logger.error("Scan annotated[" + annotation + "] class error", e);
            return new HashSet<>();
        }
        Set<String> classes = annotationDB.getAnnotationIndex().get(annotation);
        if (classes == null) {
            return new HashSet<>();
        }
        return classes;
    }


    private static URL[] getJarUrls() {
        return ClasspathUrlFinder.findClassPaths();
    }


}
