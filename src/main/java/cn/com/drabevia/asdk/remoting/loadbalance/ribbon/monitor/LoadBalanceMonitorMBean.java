/*
 * JMX MXBean view that publishes only the formatted load-balance state string.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.monitor;

import javax.management.MXBean;

@MXBean
public interface LoadBalanceMonitorMBean {

    String getState();
}
