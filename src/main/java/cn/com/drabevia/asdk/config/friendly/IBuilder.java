package cn.com.drabevia.asdk.config.friendly;

/**
 * 构建定义。
 */
public interface IBuilder<T> {
    /**
     * 构建套件配置
     *
     * @return 构建后的配置定义对象
     */
    T build();
}
