/*
 * Describes a named rule bound to a service that can be switched on or off and tests whether a
 * provider URI matches.
 */
package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.common.URI;

public interface Rule {

    String getName();

    String getService();

    void setService(String service);

    boolean isMatch(URI providerUri);

    /**
     * 规则是否开启
     */
    boolean isEnable();

    void setEnable(boolean enable);

}
