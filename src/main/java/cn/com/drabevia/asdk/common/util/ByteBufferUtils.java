package cn.com.drabevia.asdk.common.util;

import java.nio.ByteBuffer;

/**
 * ByteBuffer helpers.
 */
public final class ByteBufferUtils {

    private ByteBufferUtils() {
    }

    /**
     * Reads all remaining bytes, from position to limit, into a new array. The buffer's position
     * advances to its limit. Null gives an empty array.
     */
    public static byte[] readFully(ByteBuffer buffer) {
        if (buffer == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
