package cn.com.drabevia.asdk.sleuth.sampler;

/**
 * The share of traces to export, from 0.0 to 1.0; 0.1 by default.
 */
public class SamplerProperties {

    private float percentage = 0.1f;

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }
}
