/*
 * Marker subclass of AbstractConfig for monitor settings; it declares only a serialVersionUID.
 */
package cn.com.drabevia.asdk.config;

/**
 * Monitor配置
 *
 */
public class MonitorConfig extends AbstractConfig {

    private static final long serialVersionUID = -2544296817702929675L;

}
