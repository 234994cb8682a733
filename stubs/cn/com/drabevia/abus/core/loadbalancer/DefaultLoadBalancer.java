// Stand-in for the maker's ABus message-bus library, which cannot be had.
// DefaultLoadBalancer: accepted by ABus.Initializer; the stand-in always uses the message's own
// destination, so there is nothing to choose.
package cn.com.drabevia.abus.core.loadbalancer;

public class DefaultLoadBalancer {
}
