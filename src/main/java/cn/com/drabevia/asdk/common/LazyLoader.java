package cn.com.drabevia.asdk.common;

/**
 * Defers creating a T until load is called; when and how often that happens is up to the caller.
 */
public interface LazyLoader<T> {
    T load();
}
