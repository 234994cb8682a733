package cn.com.drabevia.asdk.common.util;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random (version 4) UUID drawn from {@link ThreadLocalRandom} rather than SecureRandom, so
 * generating ids for every call never contends on a shared generator. Not for secrets.
 */
public final class RandomUUID {

    private final UUID uuid;

    private RandomUUID(long mostSigBits, long leastSigBits) {
        this.uuid = new UUID(mostSigBits, leastSigBits);
    }

    public static RandomUUID randomUUID() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        long msb = random.nextLong();
        long lsb = random.nextLong();
        // version 4
        msb = (msb & 0xffffffffffff0fffL) | 0x0000000000004000L;
        // IETF variant
        lsb = (lsb & 0x3fffffffffffffffL) | 0x8000000000000000L;
        return new RandomUUID(msb, lsb);
    }

    /**
     * The canonical 36-character form, e.g. "3f2b8c1e-9d4a-4f6b-8e2d-1a7c5b9e0f34".
     */
    @Override
    public String toString() {
        return uuid.toString();
    }
}
