/*
 * Checks ThreadLocalRetryTemplete wired the way the load-balanced retry path wires it. Retry and
 * back-off policies are rebuilt from the loadbalance.* parameters of a consumer URI and combined
 * with a chooser into an InterceptorRetryPolicy. The synchronous test lets the template loop by
 * itself. The asynchronous test runs the first attempt on the caller and drives the rest from
 * another thread through the context's Retrier.
 */
package cn.com.drabevia.asdk.retry.support;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.core.remoting.loadbalance.InterceptorRetryPolicy;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryContext;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServiceInstanceChooser;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.DefaultBackoffPolicyFactoryRebuilder;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.DefaultRetryPolicyFactoryRebuilder;
import cn.com.drabevia.asdk.retry.RetryContext;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The template set up as RetryLoadBalanceInvoker does, from the loadbalance.* parameters of a URI.
 */
class ThreadLocalRetryTempleteTest {
    private static final String KEY = "M0001/1.0.0/T0001/1.0.0";

    /**
     * The chooser hands out s1, s2, s3 in order, one per choose call, so the recorded names show
     * when the policy moved to another server. throwLastExceptionOnExhausted makes the template
     * rethrow the final failure once retries run out.
     */
    private static ThreadLocalRetryTemplete template(String parameters) {
        URI uri = URI.valueOf("consumer://M0001?loadbalance.retrytype=ribbon&" + parameters);
        DefaultRetryPolicyFactoryRebuilder retry = new DefaultRetryPolicyFactoryRebuilder();
        retry.rebuild(uri.runtimeParameter());
        DefaultBackoffPolicyFactoryRebuilder backoff = new DefaultBackoffPolicyFactoryRebuilder();
        backoff.rebuild(uri.runtimeParameter());
        AtomicInteger chosen = new AtomicInteger();
        ServiceInstanceChooser<String> chooser = new ServiceInstanceChooser<String>() {
            @Override
            public String choose(String serviceId) {
                return "s" + chosen.incrementAndGet();
            }

            @Override
            public String toString(String serviceId) {
                return serviceId;
            }
        };
        ThreadLocalRetryTemplete template = new ThreadLocalRetryTemplete();
        template.setBackOffPolicy(backoff.get().createBackOffPolicy(KEY));
        template.setThrowLastExceptionOnExhausted(true);
        template.setRetryPolicy(new InterceptorRetryPolicy<>(null, retry.get().create(KEY, chooser, null), chooser,
                KEY, null));
        return template;
    }

    private static String server(RetryContext context) {
        return (String) ((LoadBalancedRetryContext) context).getServiceInstance();
    }

    @Test
    void retriesTheSameThenTheNextServerWithBackOffThenThrowsTheLastException() {
        // One retry on the same server and two moves to a next server give three servers with two
        // attempts each, six in all, with a fixed 60 ms back-off between attempts.
        ThreadLocalRetryTemplete template = template("loadbalance.maxautoretries=1&loadbalance.maxautoretriesnextserver=2"
                + "&loadbalance.backofftype=fixed&loadbalance.period=60");
        List<String> servers = new CopyOnWriteArrayList<>();
        List<RemotingException> thrown = new CopyOnWriteArrayList<>();
        long start = System.currentTimeMillis();

        RemotingException last = assertThrows(RemotingException.class,
                () -> template.<String, RemotingException>execute(context -> {
                    // The synchronous form offers no Retrier because the template does the
                    // looping.
                    assertNull(context.Retrier());
                    servers.add(server(context));
                    thrown.add(new RemotingException(SDKErrorCode.SDK1551, "busy"));
                    // Each attempt throws a new exception, so identity shows which one comes back.
                    throw thrown.get(thrown.size() - 1);
                }, false));

        assertEquals(List.of("s1", "s1", "s2", "s2", "s3", "s3"), servers);
        // The sixth and final exception is the one rethrown.
        assertSame(thrown.get(5), last);
        // Five back-offs of 60 ms sit between the six attempts, at least 300 ms in all.
        assertTrue(System.currentTimeMillis() - start >= 5 * 60);
    }

    @Test
    void asyncFormRetriesOnTheThreadThatCompletesTheCall() throws Exception {
        // No same-server retry and one next server allow two attempts at most.
        ThreadLocalRetryTemplete template = template("loadbalance.maxautoretries=0&loadbalance.maxautoretriesnextserver=1");
        List<String> attempts = new CopyOnWriteArrayList<>();
        AtomicReference<RetryContext> shared = new AtomicReference<>();
        String caller = Thread.currentThread().getName();

        // With async true, the callback runs once on the caller and its value returns at once; any
        // retry waits for the Retrier.
        String sent = template.<String, RemotingException>execute(context -> {
            shared.set(context);
            attempts.add(server(context) + "@" + Thread.currentThread().getName());
            return "sent " + attempts.size();
        }, true);
        assertEquals("sent 1", sent);

        AtomicReference<String> retried = new AtomicReference<>();
        AtomicReference<Boolean> again = new AtomicReference<>();
        Thread completer = new Thread(() -> {
            // The Retrier comes from the context the first attempt saw, so the retry continues
            // that attempt's state on the completer thread.
            RetryContext.Retrier<String, RemotingException> retrier = shared.get().Retrier();
            try {
                // registerThrowable reports whether another attempt is allowed; doRetry then
                // reruns the callback on this thread with the next server.
                if (retrier.registerThrowable(new RemotingException(SDKErrorCode.SDK1551, "busy"))) {
                    retried.set(retrier.doRetry());
                }
                // A second failure finds the attempts used up, so this must return false.
                again.set(retrier.registerThrowable(new RemotingException(SDKErrorCode.SDK1551, "busy")));
            } catch (RemotingException e) {
                // A thrown exception is stored as text, so the assertion on retried fails and
                // shows it.
                retried.set(e.toString());
            } finally {
                // Closed in finally whether or not the retry ran.
                retrier.close();
            }
        }, "completer");
        completer.start();
        completer.join();

        // The retry ran on the completer thread against s2.
        assertEquals(List.of("s1@" + caller, "s2@completer"), attempts);
        assertEquals("sent 2", retried.get());
        assertFalse(again.get());
    }
}
