package cn.com.drabevia.asdk.registry.consul.util;

public final class BinaryUtil {

    private BinaryUtil() {
    }

    /**
     * The smallest power of two that is at least n, and 1 for n below 2: 6 gives 8, 8 gives 8.
     */
    public static int getClosestUpPow2(int n) {
        return n < 2 ? 1 : Integer.highestOneBit(n - 1) << 1;
    }
}
