package cn.com.drabevia.asdk.common.web;

import java.nio.charset.StandardCharsets;

/**
 * Builds a URI with a query string, percent-encoding names and values as UTF-8.
 * <pre>
 * QueryStringEncoder encoder = new QueryStringEncoder("/hello");
 * encoder.addParam("recipient", "world");
 * encoder.toString(); // "/hello?recipient=world"
 * </pre>
 * Only the RFC 3986 unreserved characters (letters, digits, '-', '.', '_', '~') are kept; every
 * other byte is written as %XX, a space as %20.
 */
public class QueryStringEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final StringBuilder uriBuilder;

    private boolean hasParams;

    /**
     * @param uri the part before the query string; it is not encoded
     */
    public QueryStringEncoder(String uri) {
        this.uriBuilder = new StringBuilder(ObjectsUtils.checkNotNull(uri, "uri"));
    }

    /**
     * Appends "?name=value" for the first parameter and "&amp;name=value" after that. A null
     * value appends the name alone.
     */
    public void addParam(String name, String value) {
        ObjectsUtils.checkNotNull(name, "name");
        uriBuilder.append(hasParams ? '&' : '?');
        hasParams = true;
        encodeComponent(name);
        if (value != null) {
            uriBuilder.append('=');
            encodeComponent(value);
        }
    }

    private void encodeComponent(String s) {
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            if (b >= 0 && isUnreserved((char) b)) {
                uriBuilder.append((char) b);
            } else {
                uriBuilder.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
        }
    }

    private static boolean isUnreserved(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '.' || c == '_' || c == '~';
    }

    /**
     * @return the URI followed by the encoded query string
     */
    @Override
    public String toString() {
        return uriBuilder.toString();
    }
}
