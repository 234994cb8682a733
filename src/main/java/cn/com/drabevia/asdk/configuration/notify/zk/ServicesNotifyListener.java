/*
 * Listener scoped to one service version: after the parent sets BASE to "/agree", the constructor
 * appends "/services/<code>/<version>". Service A at version 1 gives "/agree/services/A/1".
 */
package cn.com.drabevia.asdk.configuration.notify.zk;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.configuration.LockableInterest;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;

public abstract class ServicesNotifyListener extends ZkNotifyListener {
    
    /** 服务编码 **/
    protected final String service;
    
    /** 服务版本 **/
    protected final String version;
    
    public ServicesNotifyListener(URI uri, ConfigurationCenter<LockableInterest, ?> registry, String servicecode,
            String serviceVersion) {
        super(uri, registry);
        BASE = BASE + '/' + "services" + '/' + servicecode + '/' + serviceVersion;
        this.service = servicecode;
        this.version = serviceVersion;
    }

}
