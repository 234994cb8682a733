/*
 * Load-balancing client that keeps one IContextLoadBalancer per service id, builds each lazily
 * through initBalancer, and feeds each request's outcome into that balancer's stats. getServer
 * asks the balancer for a server with the key "default" and wraps it, together with the balancer's
 * context, in a RibbonServer. doExecute later unwraps it and restores the original ServerInstance
 * when the server is an InstanceServer. It then applies the request and records success or failure
 * through a RibbonStatsRecorder. destroyInternal destroys every cached balancer before the
 * parent's shutdown.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.spring.util.ReflectionUtils;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.core.monitor.Monitors;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceRequest;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.loadbalance.AbstractLoadBalanceClient;
import cn.com.drabevia.asdk.remoting.loadbalance.StatsRecorder;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.monitor.LoadBalanceMonitor;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerContext;
import com.netflix.loadbalancer.Server;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class RibbonLoadBalanceClient<T extends ServerInstance> extends AbstractLoadBalanceClient<T> {

  protected final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Balancers cached by service id; only getLoadBalancer adds to it.
   */
  private final ConcurrentMap<String, IContextLoadBalancer> balancers = new ConcurrentHashMap<String, IContextLoadBalancer>();

  protected final ParameterCompose parameters;

  public RibbonLoadBalanceClient(ParameterCompose parameters) {
    this.parameters = parameters;
  }

  @Override
  public Result doExecute(String serviceId, T serviceInstance, LoadBalanceRequest<T> request, final StatsRecorder recorder) throws IOException {
    Server server = null;
    RibbonLoadBalanceContext context=null;
    // A RibbonServer already carries the context of the balancer that chose it. Any other instance
    // yields its server through get() and takes the context from the cached balancer below.
    if(serviceInstance instanceof RibbonServer){
      server=((RibbonServer) serviceInstance).getServer();
      context=(RibbonLoadBalanceContext) ((RibbonServer) serviceInstance).getContext();
    }else {
      server = serviceInstance.get();
    }
    if(server==null){
      throw new IllegalStateException("No instances available for " + serviceId);
    }
    if (server instanceof InstanceServer){
      //数据还原
      serviceInstance = (T) ((InstanceServer) server).getInstance();
    }
    if(context ==null){
      context= (RibbonLoadBalanceContext) getLoadBalancer(serviceId).context();
    }

    final RibbonStatsRecorder statsRecorder = new RibbonStatsRecorder(context, server,recorder);
    try {
      Result returnVal = request.apply(serviceInstance);
      // An async result is recorded only when its future completes, through the listener; a plain
      // result is recorded at once.
      if(returnVal instanceof AsyncResult){
        ((AsyncResult) returnVal).addListener(new IFutureListener() {
          @Override
          public void operationCompleted(IFuture future) throws Exception {
            recordResult(statsRecorder, (Result) future);
          }
        });
      }else {
        recordResult(statsRecorder, returnVal);
      }
      return returnVal;
    } catch (IOException ex) {
      statsRecorder.recordStats(ex);
      throw ex;
    } catch (RuntimeException ex) {
      statsRecorder.recordStats(ex);
      throw ex;
    } catch (Error e) {
      statsRecorder.recordStats(e);
      throw e;
    } catch (Exception e) {
      // Any other checked exception is recorded and then passed to
      // ReflectionUtils.rethrowRuntimeException, since doExecute declares only IOException.
      statsRecorder.recordStats(e);
      ReflectionUtils.rethrowRuntimeException(e);
      return null;
    }
  }

  /**
   * An exceptional result is recorded with its exception, any other with its value.
   */
  private void recordResult(RibbonStatsRecorder statsRecorder, Result ret) {
    if(ret.hasException()){
      statsRecorder.recordStats(ret.getException());
    }else {
      statsRecorder.recordStats(ret.getValue());
    }
  }

  protected RibbonServer getServer(String serviceId) {
    IContextLoadBalancer loadbalancer = getLoadBalancer(serviceId);
    Server server = getServer(loadbalancer);
    if (server == null) {
      return null;
    }
    return new RibbonServer(serviceId, server, loadbalancer.context());
  }

  /**
   * The lock-free get serves cached balancers. On a miss the map is locked and checked again, so
   * only one thread calls initBalancer for a service id. A LoadBalanceMonitor is registered while
   * the lock is held.
   */
  private IContextLoadBalancer getLoadBalancer(String serviceId) {
    IContextLoadBalancer balancer = balancers.get(serviceId);
    if (balancer == null) {
      synchronized (balancers) {
        balancer = balancers.get(serviceId);
        if (balancer == null) {
          balancers.put(serviceId, balancer = initBalancer(serviceId));
        }
        //注册监控器
        Monitors.registerMonitor(new LoadBalanceMonitor(serviceId,this));
      }
    }
    return balancer;
  }


  /**
   * Hook that builds a service's balancer; this base version returns null.
   */
  protected IContextLoadBalancer initBalancer(String serviceId) {
    return null;
  }

  /**
   * A null balancer gives no server; otherwise the balancer chooses with the key "default".
   */
  protected Server getServer(ILoadBalancer loadBalancer) {
    if (loadBalancer == null) {
      return null;
    }
    return loadBalancer.chooseServer("default");
  }

  /**
   * Service instance handed out by getServer, holding the chosen Ribbon server and the context of
   * the balancer that chose it, so doExecute can record stats without another lookup.
   */
  public static class RibbonServer extends RibbonServerInstance {
    private final String serviceId;
    private final Server server;
    private LoadBalancerContext context;
    public RibbonServer(String serviceId, Server server, LoadBalancerContext context) {
      super(serviceId, server);
      this.serviceId = serviceId;
      this.server = server;
      this.context=context;
    }

    public String getServiceId() {
      return serviceId;
    }

    public String getHost() {
      return server.getHost();
    }

    public int getPort() {
      return server.getPort();
    }

    public LoadBalancerContext getContext() {
      return context;
    }

    public URI getUri(){
      String uri = String.format("%s://%s:%s", "loadBalance", getHost(), getPort());
      return URI.create(uri);
    }
    public Server getServer() {
      return server;
    }
    /**
     * Returns the Ribbon Server, unchecked-cast to the type the caller asks for.
     */
    @Override
    public <T> T get() {
      return (T)getServer();
    }

    @Override
    public String toString() {
      final StringBuffer sb = new StringBuffer("RibbonServer{");
      sb.append("serviceId='").append(serviceId).append('\'');
      sb.append(", server=").append(server);
      sb.append('}');
      return sb.toString();
    }
  }

  @Override
  protected void destroyInternal() throws LifecycleException {
    for(IContextLoadBalancer balancer:balancers.values()){
      if (balancer!=null){
        balancer.destroy();
      }
    }
    super.destroyInternal();
  }

  /**
   * Looks up through getLoadBalancer, so asking about a service id not seen before creates and
   * caches its balancer.
   */
  @Override
  public String toString(String serviceId) {
    IContextLoadBalancer balancer = getLoadBalancer(serviceId);
    if(balancer==null){
      return "";
    }
    return balancer.getAllServers().toString();
  }
}
