package cn.com.drabevia.asdk.common;

/**
 * Produces a T from whatever state the implementing builder has gathered.
 */
public interface IBuilder<T> {
    T build();

}
