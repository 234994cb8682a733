package cn.com.drabevia.asdk.registry.consul;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base62x: the UTF-8 bytes of a string taken six bits at a time, each value 0-60 written as one of
 * the 61 letters and digits other than 'x', and 61, 62, 63 written as "x1", "x2", "x3". The result
 * holds only [0-9A-Za-z], so it can serve as a Consul service name or meta key;
 * decode(encode(s)) gives s back.
 */
public final class Base62x {

    private static final char TAG = 'x';

    /** The letters and digits without 'x'; the index of a character is its value. */
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwyz";

    private static final int FIRST_TAGGED = DIGITS.length();

    private Base62x() {
    }

    public static String encode(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder(bytes.length * 3 / 2 + 1);
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 6) {
                bits -= 6;
                append(builder, (buffer >> bits) & 0x3f);
            }
        }
        // The last bits are padded with zeros up to six; decode drops them.
        if (bits > 0) {
            append(builder, (buffer << (6 - bits)) & 0x3f);
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, int value) {
        if (value < FIRST_TAGGED) {
            builder.append(DIGITS.charAt(value));
        } else {
            builder.append(TAG).append((char) ('1' + value - FIRST_TAGGED));
        }
    }

    public static String decode(String es) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(es.length());
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < es.length(); i++) {
            char c = es.charAt(i);
            int value = c == TAG && i + 1 < es.length() ? FIRST_TAGGED + es.charAt(++i) - '1' : DIGITS.indexOf(c);
            if (value < 0 || value > 0x3f || c == TAG && value < FIRST_TAGGED) {
                throw new IllegalArgumentException("not a Base62x string: " + es);
            }
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                bytes.write((buffer >> bits) & 0xff);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
