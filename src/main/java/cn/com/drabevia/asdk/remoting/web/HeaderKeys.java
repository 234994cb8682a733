/*
 * Maps between call attachments and HTTP header names in both directions. Single-valued
 * attachments are written under the Ext- prefix and multi-valued inline values under In-, while
 * keys listed in Span.SPAN_HEADERS are written under their own names. The readFromHeaders
 * overloads reverse this by stripping the prefix with fromAttachKey or fromInlineKey. Headers that
 * have neither prefix and are not span keys are ignored when reading, so a round trip keeps only
 * prefixed or span keys.
 */
package cn.com.drabevia.asdk.remoting.web;

import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.sleuth.Span;
import org.springframework.http.HttpHeaders;

import java.util.List;
import java.util.Map;

public class HeaderKeys {
    private static final String PREFIX = "Ext-";
    private static final String PREFIX_INLINE = "In-";
    /**
     * Attach-style header name; fromAttachKey turns Ext-__uuid__ back into __uuid__.
     */
    public static final String UUID = PREFIX + "__uuid__";

    public static boolean isAttachKey(String key) {
        return key.startsWith(PREFIX);
    }

    public static boolean isInlineKey(String key) {
        return key.startsWith(PREFIX_INLINE);
    }

    public static String toAttachKey(String key) {
        return PREFIX + key;
    }

    public static String toInlineKey(String key) {
        return PREFIX_INLINE + key;
    }

    public static void appendToHeaders(MultiValueMap<String, String> headers, Map<String, String> attachments) {
        for (Map.Entry<String, String> attach : attachments.entrySet()) {
            String key = attach.getKey();
            String value = attach.getValue();

            // Entries with an empty key or value are dropped, so they never reach the headers and
            // cannot be read back.
            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                // Span keys keep their own names so the readers match them by exact name; any
                // other key gets Ext-, e.g. user=42 becomes header Ext-user with value 42.
                if (Span.SPAN_HEADERS.contains(key)) {
                    // masrk run time attach key with ext-,exclude span header keys
                    headers.add(key, value);
                }else
                    headers.add(toAttachKey(key), value);
            }
        }
    }

    /**
     * Same mapping as the MultiValueMap overload, writing into HttpHeaders instead.
     */
    public static void appendToHeaders(HttpHeaders headers, Map<String, String> attachments) {
        for (Map.Entry<String, String> attach : attachments.entrySet()) {
            String key = attach.getKey();
            String value = attach.getValue();

            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                if (Span.SPAN_HEADERS.contains(key)) {
                    // masrk run time attach key with ext-,exclude span header keys
                    headers.add(key, value);
                }else
                    headers.add(toAttachKey(key), value);
            }
        }
    }

    public static void readFromHeaders(HttpHeaders headers, Map<String, String> attachment) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            // Headers with no values are skipped; otherwise only the first value is kept, because
            // an attachment holds one string per key.
            if (values.isEmpty())
                continue;

            // The Ext- test runs first, so a prefixed key is always stored stripped; span headers
            // are copied under the same name.
            if (isAttachKey(key))
                attachment.put(fromAttachKey(key), values.get(0));
            else if (Span.SPAN_HEADERS.contains(key))
                attachment.put(key, values.get(0));
        }
    }

    public static void readFromHeaders(Map<String, String> headers, Map<String, String> attachments) {
        for (Map.Entry<String, String> attach : headers.entrySet()) {
            String key = attach.getKey();
            String value = attach.getValue();

            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                // Span keys are tested before the prefix here, the other order from the
                // HttpHeaders overload; if two entries give the same resulting key, the later one
                // overwrites the earlier.
                if (Span.SPAN_HEADERS.contains(key)) {
                    attachments.put(key, value);
                } else if (isAttachKey(key)) {
                    attachments.put(fromAttachKey(key), value);
                }
            }
        }
    }

    public static void appendToHeaders(MultiValueMap<String, String> headers, MultiValueMap<String, String> inline) {
        for (Map.Entry<String, List<String>> attach : inline.entrySet()) {
            String key = attach.getKey();

            // Only empty names are skipped; every value is added, empty ones included, so
            // tag=[a,b] becomes two In-tag header values.
            if (StringUtils.isEmpty(key)) continue;

            for (String value : attach.getValue())
                headers.add(toInlineKey(key), value);
        }
    }

    public static void appendToHeaders(HttpHeaders headers, MultiValueMap<String, String> inline) {
        for (Map.Entry<String, List<String>> attach : inline.entrySet()) {
            String key = attach.getKey();

            if (StringUtils.isEmpty(key)) continue;

            for (String value : attach.getValue())
                headers.add(toInlineKey(key), value);
        }
    }

    public static void readFromHeaders(HttpHeaders headers, MultiValueMap<String, String> inline) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            if (values.isEmpty())
                continue;

            // Every value of an In- header is added back under the stripped name; other headers
            // are ignored.
            if (isInlineKey(key)) for (String value : values)
                inline.add(fromInlineKey(key), value);
        }
    }

    public static void readFromHeaders(Map<String, String> headers, MultiValueMap<String, String> inline) {
        for (Map.Entry<String, String> attach : headers.entrySet()) {
            String key = attach.getKey();
            String value = attach.getValue();

            // From a flat map, each In- key yields at most one value.
            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value) && isInlineKey(key))
                inline.add(fromInlineKey(key), value);
        }
    }

    public static String fromAttachKey(String key) {
        int begin = 0;
        if (key.startsWith(PREFIX)) {
            begin = PREFIX.length();
        }

        // With no prefix the key comes back unchanged, so a plain or already stripped key passes
        // through; Ext-user gives user.
        if (begin == 0) return key;

        return key.substring(begin);
    }

    public static String fromInlineKey(String key) {
        int begin = 0;
        if (key.startsWith(PREFIX_INLINE)) {
            begin = PREFIX_INLINE.length();
        }

        // Same rule for In-: In-tag gives tag, and tag stays tag.
        if (begin == 0) return key;

        return key.substring(begin);
    }
}
