package cn.com.drabevia.asdk.core;

import cn.com.drabevia.asdk.common.URI;

/**
 * Pairs one connection of type T with the URI it was opened for.
 */
public interface IClient<T> {

    /**
     * 判断当前连接是否可用
     *
     * @return 是否可用
     */
    boolean isAvailable();

    /**
     * 获取当前链接
     *
     * @return 当前链接
     */
    T getConnection();

    /**
     * 获取当前链接Uri属性
     *
     * @return 当前链接Uri属性
     */
    URI getURI();
}
