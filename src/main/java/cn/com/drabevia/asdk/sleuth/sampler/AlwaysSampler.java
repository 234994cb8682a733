/*
 * Answers true for every span, so every root trace that DefaultTracer creates with this sampler is
 * exportable.
 */
package cn.com.drabevia.asdk.sleuth.sampler;

import cn.com.drabevia.asdk.core.sleuth.Sampler;
import cn.com.drabevia.asdk.core.sleuth.Span;

/**
 * Exports every trace.
 */
public class AlwaysSampler implements Sampler {

    @Override
    public boolean isSampled(Span span) {
        return true;
    }
}
