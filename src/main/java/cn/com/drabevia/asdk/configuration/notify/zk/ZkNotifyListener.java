/*
 * Root of the ZooKeeper listener chain, whose path lives in BASE: the field starts as "/agree",
 * and each subclass constructor appends its own segments after the parent constructor has set it.
 */
package cn.com.drabevia.asdk.configuration.notify.zk;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.configuration.LockableInterest;
import cn.com.drabevia.asdk.configuration.notify.AbstractNotifyListener;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;

/**
 * 
 *  zookeeper 通信协议;
 */
public abstract class ZkNotifyListener extends AbstractNotifyListener<LockableInterest> {

    /** 统一路径前缀  **/
    protected String BASE = "/agree";
    
    public ZkNotifyListener(URI uri, ConfigurationCenter<LockableInterest, ?> registry) {
        super(uri, registry);
    }

}
