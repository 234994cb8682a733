/*
 * Holds one nullable switch for SSL on a proxy registry, tagged with
 * PROXY_REGISTRY_SSL_USABLE_KEY. It is null until set and does not extend AbstractConfig.
 */
package cn.com.drabevia.asdk.config;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.annotation.Parameter;

public class ProxyRegistrySSLConfig {

    /**
     * 是否启用ssl加密
     */
    private Boolean usable;

    @Parameter(key = Constants.PARAMETERS.PROXY_REGISTRY_SSL_USABLE_KEY)
    public Boolean isUsable() {
        return usable;
    }

    public void setUsable(Boolean usable) {
        this.usable = usable;
    }

}
