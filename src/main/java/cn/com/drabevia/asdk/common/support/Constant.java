package cn.com.drabevia.asdk.common.support;

/**
 * A singleton which is safe to compare with other singleton instances.
 * @param <T> 自定义常量类，应该是一个单例
 */
public interface Constant<T extends Constant<T>> extends Comparable<T> {
    /**
     * Returns the ID of this constant.
     *
     * @return Id
     */
    int id();

    /**
     * Returns the name of this constant.
     *
     * @return name
     */
    String name();
}
