/*
 * A ProtocolConfig subtype that adds nothing beyond its own serialization version id.
 */
package cn.com.drabevia.asdk.config.provider;

import cn.com.drabevia.asdk.config.ProtocolConfig;

public class ContainerConfig extends ProtocolConfig {

    private static final long serialVersionUID =  -7952106072589577182L;
}
