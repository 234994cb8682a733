/*
 * Abstract base that fixes the server type of LoadBalancerRequestFactory to RibbonServer; it adds
 * no members.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancerRequestFactory;

public abstract class RibbonLoadBalancerRequestFactory<T> implements LoadBalancerRequestFactory<T, RibbonLoadBalanceClient.RibbonServer> {


}
