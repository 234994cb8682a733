package cn.com.drabevia.asdk.common.support;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class LoopValidator {
    private final Set<Object> masks = Collections.newSetFromMap(new IdentityHashMap<>(16));

    /**
     * A null target or a null exception is silently ignored.
     */
    public <T extends Throwable> void addOrThrow(Object target, T e) throws T {
        if (target == null || e == null) {
            return;
        }
        // Targets are tracked by identity while they are being converted, so only a target that
        // contains itself counts as a loop.
        if (!masks.add(target)) {
            throw e;
        }
    }

    public void remove(Object target) {
        masks.remove(target);
    }

}
