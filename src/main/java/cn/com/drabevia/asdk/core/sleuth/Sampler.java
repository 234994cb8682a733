package cn.com.drabevia.asdk.core.sleuth;

/**
 * Decides whether a new trace is exported.
 */
public interface Sampler {

    boolean isSampled(Span span);
}
