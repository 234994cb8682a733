/*
 * Turns a feign Response into the value the method returns. extract rejects a status outside 2xx,
 * then decode picks the reading by the target type: void, the raw Response, bytes, text, the boxed
 * base types, and JSON for all else. decode is also what RestDecoder runs. Text is decoded with
 * the charset found by charset(), which falls back to UTF-8.
 */
package cn.com.drabevia.asdk.http.client.feign;

import com.google.gson.Gson;
import feign.FeignException;
import feign.MethodMetadata;
import feign.Response;
import feign.Util;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Reads a reply by the method's return type, as the SDK's server writes it: byte arrays raw, base
 * types as text, everything else as JSON. A status outside 2xx is thrown as a FeignException.
 */
public final class ResponseExtractor {

    private static final Gson gson = new Gson();

    private ResponseExtractor() {
    }

    public static Object extract(Response response, MethodMetadata metadata) throws IOException {
        // Only 200 to 299 pass: a 204 goes on to decode, while a 404 becomes a FeignException
        // named by the method's config key.
        if (response.status() < 200 || response.status() >= 300) {
            throw FeignException.errorStatus(metadata.configKey(), response);
        }
        return decode(response, metadata.returnType());
    }

    static Object decode(Response response, Type type) throws IOException {
        if (type == void.class || type == Void.class) {
            return null;
        }
        if (type == Response.class) {
            return response;
        }
        // A missing body counts as empty, so String gets "" and the later types get null.
        byte[] bytes = response.body() == null ? new byte[0] : Util.toByteArray(response.body().asInputStream());
        if (type == byte[].class) {
            return bytes;
        }
        String text = new String(bytes, charset(response));
        if (type == String.class) {
            return text;
        }
        // This comes after the String check, so String keeps "" while every other type decodes
        // empty text to null.
        if (text.isEmpty()) {
            return null;
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == Character.class || type == char.class) {
            // Only the first character is kept: "abc" gives 'a'.
            return text.charAt(0);
        }
        if (type == Byte.class || type == byte.class) {
            return Byte.valueOf(text);
        }
        if (type == Short.class || type == short.class) {
            return Short.valueOf(text);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        }
        if (type == Float.class || type == float.class) {
            return Float.valueOf(text);
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(text);
        }
        // Passing the Type, not a Class, lets Gson rebuild generic types such as a list of a bean.
        return gson.fromJson(text, type);
    }

    /**
     * The charset named by the Content-Type header, else UTF-8.
     */
    private static Charset charset(Response response) {
        for (String name : response.headers().keySet()) {
            if (!"Content-Type".equalsIgnoreCase(name)) {
                continue;
            }
            Collection<String> values = response.headers().get(name);
            for (String value : values) {
                // The search ignores case, but the name is cut from the original value.
                // "text/plain; Charset=ISO-8859-1; x=y" gives "ISO-8859-1".
                int index = value.toLowerCase().indexOf("charset=");
                if (index >= 0) {
                    try {
                        return Charset.forName(value.substring(index + 8).split(";")[0].trim());
                    } catch (RuntimeException e) {
                        // An unknown charset falls back to UTF-8.
                    }
                }
            }
        }
        return Util.UTF_8;
    }

}
