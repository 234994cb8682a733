package cn.com.drabevia.asdk.core.sleuth;

/**
 * Names a span after the object it is created for.
 */
public class DefaultSpanNamer {

    /**
     * The object's text, or the default when there is no object.
     */
    public String name(Object object, String defaultValue) {
        return object == null ? defaultValue : String.valueOf(object);
    }
}
