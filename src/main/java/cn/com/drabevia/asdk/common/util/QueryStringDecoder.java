package cn.com.drabevia.asdk.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Percent-decoding of URIs and query strings.
 */
public final class QueryStringDecoder {

    private QueryStringDecoder() {
    }

    /**
     * Decodes %XX escapes as bytes of the given charset (UTF-8 when null). A '%' that is not
     * followed by two hex digits is kept as is, e.g. "100%" stays "100%".
     *
     * @param content     text to decode; null gives null
     * @param plusAsBlank whether '+' decodes to a space (form encoding) or stays '+'
     */
    public static String urlDecode(String content, Charset charset, boolean plusAsBlank) {
        if (content == null) {
            return null;
        }
        if (content.indexOf('%') < 0 && (!plusAsBlank || content.indexOf('+') < 0)) {
            return content;
        }
        Charset cs = charset == null ? StandardCharsets.UTF_8 : charset;
        StringBuilder sb = new StringBuilder(content.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len = content.length();
        int i = 0;
        while (i < len) {
            char c = content.charAt(i);
            if (c == '%' && i + 2 < len && hexValue(content.charAt(i + 1)) >= 0
                    && hexValue(content.charAt(i + 2)) >= 0) {
                // a run of escapes forms one byte sequence, so multi-byte characters decode whole
                bytes.reset();
                while (i + 2 < len && content.charAt(i) == '%' && hexValue(content.charAt(i + 1)) >= 0
                        && hexValue(content.charAt(i + 2)) >= 0) {
                    bytes.write((hexValue(content.charAt(i + 1)) << 4) | hexValue(content.charAt(i + 2)));
                    i += 3;
                }
                sb.append(new String(bytes.toByteArray(), cs));
            } else if (c == '+' && plusAsBlank) {
                sb.append(' ');
                i++;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
