package cn.com.drabevia.asdk.common.support;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class LoopValidator {
    private final Set<Integer> masks = new HashSet<>(16);

    /**
     * A null target or a null exception is silently ignored.
     */
    public <T extends Throwable> void addOrThrow(Object target, T e) throws T {
        if (target == null || e == null) {
            return;
        }
        // Targets are tracked by Objects.hashCode, so any two targets with equal hash codes count
        // as the same.
        Integer hash = Objects.hashCode(target);

        if (masks.contains(hash)) {
            throw e;
        }
        masks.add(hash);
    }

}
