/*
 * Answers false for every span, so root traces stay non-exportable; the one stateless INSTANCE can
 * serve every caller.
 */
package cn.com.drabevia.asdk.sleuth.sampler;

import cn.com.drabevia.asdk.core.sleuth.Sampler;
import cn.com.drabevia.asdk.core.sleuth.Span;

/**
 * Exports no trace.
 */
public class NeverSampler implements Sampler {

    public static final NeverSampler INSTANCE = new NeverSampler();

    @Override
    public boolean isSampled(Span span) {
        return false;
    }
}
