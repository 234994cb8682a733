package cn.com.drabevia.asdk.core.sleuth;

/**
 * Tags a span with the error that ended its call.
 */
public class ExceptionMessageErrorParser {

    /**
     * Sets the "error" tag to the exception's message, or its class name when it has none.
     */
    public void parseErrorTags(Span span, Throwable error) {
        if (span != null && error != null) {
            String message = error.getMessage();
            span.tag(Span.SPAN_ERROR_TAG_NAME, message != null ? message : error.getClass().getSimpleName());
        }
    }
}
