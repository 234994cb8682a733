/*
 * Ribbon load balancer that also exposes its LoadBalancerContext and a destroy step.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerContext;

public interface IContextLoadBalancer extends ILoadBalancer{
  public LoadBalancerContext context();
  public void destroy();
}
