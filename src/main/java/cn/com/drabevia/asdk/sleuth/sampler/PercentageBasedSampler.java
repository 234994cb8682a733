package cn.com.drabevia.asdk.sleuth.sampler;

import cn.com.drabevia.asdk.core.sleuth.Sampler;
import cn.com.drabevia.asdk.core.sleuth.Span;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Exports the configured share of traces: of every 100 new traces, the first percentage * 100
 * are exported.
 */
public class PercentageBasedSampler implements Sampler {

    private final SamplerProperties configuration;
    private final AtomicLong counter = new AtomicLong();

    public PercentageBasedSampler(SamplerProperties configuration) {
        this.configuration = configuration;
    }

    @Override
    public boolean isSampled(Span span) {
        int sampled = Math.round(configuration.getPercentage() * 100);
        return counter.getAndIncrement() % 100 < sampled;
    }
}
