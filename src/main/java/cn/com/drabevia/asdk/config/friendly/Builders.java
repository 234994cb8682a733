/*
 * Static entry points that return a new consumer or producer builder on every call.
 */
package cn.com.drabevia.asdk.config.friendly;

/**
 * 生成builder的工具类
 */
public class Builders {
    public static <T> ReferenceBuilder<T> forReference() {
        return new ReferenceBuilder<>();
    }

    public static ServiceBuilder forService() {
        return new ServiceBuilder();
    }
}
