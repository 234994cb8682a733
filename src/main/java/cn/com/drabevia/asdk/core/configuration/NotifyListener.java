/*
 * Receives configuration changes. Calls to notify are bracketed by beginTransaction and
 * endTransaction to form a batch, and interests lists the keys the listener wants.
 */
package cn.com.drabevia.asdk.core.configuration;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.SPI;

import java.util.Set;

@SPI(value = "globe", singleton = true)
public interface NotifyListener<T extends Interest> {

    /**
     * 配置变更通用接口
     * <p>
     * 通过开启事务，进行batch处理
     * </p>
     */
    void beginTransaction();

    void notify(NotifyBean bean);

    void endTransaction();

    URI getURI();

    Set<T> interests();

}
