/*
 * Listener scoped to one system: the constructor extends BASE to "/agree/systems/<systemCode>", so
 * code S1 gives "/agree/systems/S1".
 */
package cn.com.drabevia.asdk.configuration.notify.zk;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.configuration.LockableInterest;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;

public abstract class SystemNotifyListener extends ZkNotifyListener {
    /** 系统编码 **/
    protected final String system;

    public SystemNotifyListener(URI uri, ConfigurationCenter<LockableInterest, ?> registry, String systemCode) {
        super(uri, registry);
        this.BASE = BASE + '/' + "systems" + '/' + systemCode;
        this.system = systemCode;
    }
    
}
