/*
 * Holds only the source handed to BaseBean, and its constructor is private.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

/**
 * 服务提供者，针对本系统
 */
public class ProviderBean extends BaseBean {

    private ProviderBean(String source) {
        super(source);
    }

}
