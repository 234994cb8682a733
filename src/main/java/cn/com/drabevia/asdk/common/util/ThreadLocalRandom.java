package cn.com.drabevia.asdk.common.util;

/**
 * Access point for the per-thread random generator of the JDK.
 */
public final class ThreadLocalRandom {

    private ThreadLocalRandom() {
    }

    /**
     * @return the current thread's {@link java.util.concurrent.ThreadLocalRandom}
     */
    public static java.util.concurrent.ThreadLocalRandom current() {
        return java.util.concurrent.ThreadLocalRandom.current();
    }
}
