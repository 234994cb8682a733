package cn.com.drabevia.asdk.common.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hex-encoded global sequences.
 */
public final class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Identifies this JVM: random bits mixed with the process id, fixed at class load.
     */
    private static final int NODE;

    private static final AtomicInteger COUNTER;

    static {
        SecureRandom random = new SecureRandom();
        long pid;
        try {
            pid = ProcessHandle.current().pid();
        } catch (UnsupportedOperationException | SecurityException e) {
            pid = 0;
        }
        NODE = random.nextInt() ^ (int) (pid * 0x9E3779B9L);
        COUNTER = new AtomicInteger(random.nextInt());
    }

    private HexUtil() {
    }

    /**
     * Next global sequence: 28 lower-case hex digits made of the current time in milliseconds
     * (12), this JVM's node id (8) and a counter (8). Unique within the JVM until the counter
     * wraps inside one millisecond, and across JVMs with high probability.
     */
    public static String nextSequence() {
        char[] buf = new char[28];
        toHex(System.currentTimeMillis(), buf, 0, 12);
        toHex(NODE & 0xffffffffL, buf, 12, 8);
        toHex(COUNTER.getAndIncrement() & 0xffffffffL, buf, 20, 8);
        return new String(buf);
    }

    /**
     * Writes the low (digits * 4) bits of value as hex digits into buf, most significant first.
     */
    private static void toHex(long value, char[] buf, int offset, int digits) {
        for (int i = offset + digits - 1; i >= offset; i--) {
            buf[i] = DIGITS[(int) (value & 0xf)];
            value >>>= 4;
        }
    }
}
