/*
 * Each check combines a count limit from the context's retry handler, a timeout test and the
 * handler's retriable-exception test. registerThrowable drives the checks. When the same server is
 * ruled out, it either asks the chooser for a new instance of the service or marks the retry
 * context exhausted, then starts the same-server state over.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryContext;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryPolicy;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServiceInstanceChooser;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Retry state for one request. It counts failures on the current server and switches to other
 * servers against the retry handler's limits. Once a limit is hit, the flag stays set.
 */
public class RibbonLoadBalancedRetryPolicy<T> implements LoadBalancedRetryPolicy {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private int sameServerCount = 0;
  private int nextServerCount = 0;
  private String serviceId;

  private RibbonLoadBalanceContext lbContext;
  private ServiceInstanceChooser<T> loadBalanceChooser;
  private volatile boolean noSame;
  private volatile boolean noNext;


  List<Integer> retryableStatusCodes = new ArrayList<Integer>();

  public RibbonLoadBalancedRetryPolicy(String serviceId, RibbonLoadBalanceContext context,
      ServiceInstanceChooser<T> loadBalanceChooser) {
    this.serviceId = serviceId;
    lbContext = context;
    this.loadBalanceChooser = loadBalanceChooser;
  }

  /**
   * Time is ignored when the context allows retrying all operations; otherwise a retry is allowed
   * only before the invocation's timeout has passed.
   */
  private boolean canRetry(LoadBalancedRetryContext context) {
    return lbContext.isOkToRetryOnAllOperations() || !isTimeout(context);
  }

  /**
   * A missing invocation context counts as not timed out. With start 1000, now 2600 and timeout
   * 1500, the elapsed 1600 exceeds 1500, so the call has timed out.
   */
  private boolean isTimeout(LoadBalancedRetryContext context) {
    IContext invocationContext = context.getContext();
    if (invocationContext == null) {
      return false;
    }
    return System.currentTimeMillis() - invocationContext.getStartTime() > invocationContext.getTimeout();
  }

  @Override
  public boolean canRetrySameServer(LoadBalancedRetryContext context) {
    // Once set, noSame short-circuits further checks until registerThrowable clears it after
    // deciding on a server switch.
    if(noSame){
      return false;
    }
    boolean retryCheck = canRetry(context);
    boolean exceptionCheck = lbContext.getRetryHandler()
        .isRetriableException(context.getLastThrowable(), true);

    // The count test uses >, so with a maximum of 1 the first failure (count 1) may retry and the
    // second (count 2) may not.
    noSame=sameServerCount > lbContext.getRetryHandler().getMaxRetriesOnSameServer() || !retryCheck || !exceptionCheck;

    if(noSame && logger.isDebugEnabled()){
      logger.debug(String.format("Retry same limitation reached.[count=(%s,%s), timeout=%s, exception=%s]", sameServerCount,lbContext.getRetryHandler().getMaxRetriesOnSameServer(),retryCheck ? "no" : "yes",exceptionCheck ? "pass" : "forbid"));
    }
    return !noSame;
  }

  @Override
  public boolean canRetryNextServer(LoadBalancedRetryContext context) {
    if(noNext){
      return false;
    }
    // Uses <=, so with a maximum of 1 the first switch (count 1) is allowed and a second (count 2)
    // is refused.
    boolean countLimited = nextServerCount <= lbContext.getRetryHandler().getMaxRetriesOnNextServer();
    boolean retryCheck = canRetry(context);
    boolean exceptionCheck = lbContext.getRetryHandler()
        .isRetriableException(context.getLastThrowable(), false);
    boolean canNext = countLimited && retryCheck && exceptionCheck;
    noNext = !canNext;
    if(!canNext && logger.isDebugEnabled()){
      logger.debug(String.format("Retry next limitation reached.[count=(%s,%s), timeout=%s, exception=%s]", nextServerCount,lbContext.getRetryHandler().getMaxRetriesOnNextServer(),retryCheck ? "no" : "yes",exceptionCheck ? "pass" : "forbid"));
    }
    return canNext;
  }

  @Override
  public void close(LoadBalancedRetryContext context) {
  }

  @Override
  public void registerThrowable(LoadBalancedRetryContext context, Throwable throwable) {
    // The same-server counter includes this failure before its check runs. The next-server counter
    // grows only when the same-server retries are spent and a switch is considered.
    sameServerCount++;

    if (!canRetrySameServer(context)) {
      nextServerCount++;
      if (canRetryNextServer(context)) {
        context.setServiceInstance(loadBalanceChooser.choose(serviceId));
      } else {
        // No further server may be tried, so the retry context is told to stop.
        context.setExhaustedOnly();

      }
      sameServerCount=0;
      noSame = false;
    }
  }

  @Override
  public boolean retryableStatusCode(int statusCode) {
    return retryableStatusCodes.contains(statusCode);
  }
}
