/*
 * Drives the consumer circuit breaker filters directly, with invokers and data managers built as
 * dynamic proxies. Each test parses a breaker node from its URL form, returns it from the data
 * manager method that filter asks for, and counts the calls that reach the invoker, so a refused
 * call shows up as one that never happened. The first test walks the ordinary breaker through
 * open, refused, a trial after the sleep window, and closed; the second shows the ESB breaker
 * opening on calls that throw. Each invocation gets a scenario version made unique by nanoTime, so
 * breaker state kept under the service key starts empty.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.Circuitbreak;
import cn.com.drabevia.asdk.core.configuration.bean.EsbCircuitBreak;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.DefaultResult;
import cn.com.drabevia.asdk.remoting.circuit.CircuitBreakerCommandMetrics;
import cn.com.drabevia.asdk.remoting.proxy.RpcInvocation;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static cn.com.drabevia.asdk.remoting.abus.DemoPrograms.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The consumer circuit breaker as the filter chain runs it, configured from a circuit node of the
 * configuration centre.
 */
class CircuitBreakerFilterTest {

    /** A consumer invoker that counts its calls and answers each with outcome. */
    @SuppressWarnings("unchecked")
    private static Invoker<Object, IContext> invoker(AtomicInteger calls, Callable<Result> outcome) {
        // getURI is answered before counting, so the filter's URI lookups never add to calls.
        URI uri = new URI("consumer", "abus", "127.0.0.1", 0, "application", "consumerDemo");
        return proxy(Invoker.class, (p, m, args) -> {
            if (m.getName().equals("getURI")) {
                return uri;
            }
            // Every other method counts as one call and returns or throws whatever outcome gives.
            calls.incrementAndGet();
            return outcome.call();
        });
    }

    private static RpcInvocation invocation(String scenarioVersion) {
        RpcInvocation invocation = new RpcInvocation();
        invocation.setService("M0001");
        invocation.setVersion("1.0.0");
        invocation.setScenario("T0001");
        invocation.setScenarioVersion(scenarioVersion);
        return invocation;
    }

    @Test
    void opensOverTheErrorThresholdRefusesThenLetsOneTrialThroughAfterTheSleepWindowAndClosesOnSuccess()
            throws Exception {
        // volumethreshold=4 lets the breaker judge only after four calls; with errorthreshold=50,
        // three failures out of four (75 percent) open it; sleepwindow=300 matches the 100 and 250
        // ms sleeps below.
        Circuitbreak circuit = Circuitbreak.valueOf("circuitbreak://useable=true&volumethreshold=4"
                + "&errorthreshold=50&sleepwindow=300");
        // Every method except getCircuitbreak returns null, so the filter sees only this node.
        IDataManager dataManager = proxy(IDataManager.class,
                (p, m, args) -> m.getName().equals("getCircuitbreak") ? Collections.singletonList(circuit) : null);
        // Set to false after the third call, so the fourth call succeeds.
        AtomicReference<Boolean> fail = new AtomicReference<>(true);
        AtomicInteger calls = new AtomicInteger();
        Invoker<Object, IContext> invoker = invoker(calls,
                () -> fail.get() ? new DefaultResult("id", new IllegalStateException("down")) : new DefaultResult("id", "ok"));
        RpcInvocation invocation = invocation("cb-" + System.nanoTime());
        CircuitBreakerFilter filter = new CircuitBreakerFilter();

        // Below the volume threshold failures pass; the fourth, one success in four, opens it.
        for (int i = 0; i < 3; i++) {
            filter.invoke(invoker, invocation, null, dataManager);
        }
        fail.set(false);
        // This fourth call reaches the volume of four with 75 percent errors.
        filter.invoke(invoker, invocation, null, dataManager);
        RemotingException refused = assertThrows(RemotingException.class,
                () -> filter.invoke(invoker, invocation, null, dataManager));
        // SDK1561 is the refusal code; calls stays at 4 because the refused call never reached the
        // invoker.
        assertEquals(SDKErrorCode.SDK1561, refused.getErrorCode());
        assertEquals(4, calls.get());
        // At about 100 ms the 300 ms window has not passed, so the breaker still refuses.
        Thread.sleep(100);
        assertThrows(RemotingException.class, () -> filter.invoke(invoker, invocation, null, dataManager));

        // Another 250 ms brings the total to about 350 ms, past the window, so one trial call is
        // let through.
        Thread.sleep(250);
        Result trial = filter.invoke(invoker, invocation, null, dataManager);
        assertFalse(trial.hasException());
        // The trial reached the invoker, making calls 5, and its success closes the breaker, as
        // the metrics under service/version/scenario/scenarioVersion show.
        assertEquals(5, calls.get());
        assertFalse(CircuitBreakerCommandMetrics.getInstance("M0001/1.0.0/T0001/" + invocation.getScenarioVersion())
                .getCircuitOpen());
        // Closing forgets the failures before it, so the next call is not refused again.
        assertFalse(filter.invoke(invoker, invocation, null, dataManager).hasException());
        assertEquals(6, calls.get());
    }

    @Test
    void theEsbBreakerOpensOnFailedCallsThatThrow() throws Exception {
        // Three calls make the volume, and with all of them failing, 100 percent is over 50; the
        // 60000 sleep window keeps it open for the rest of the test.
        EsbCircuitBreak circuit = EsbCircuitBreak.valueOf("circuit://useable=true&volumethreshold=3"
                + "&errorthreshold=50&sleepwindow=60000");
        IDataManager dataManager = proxy(IDataManager.class,
                (p, m, args) -> m.getName().equals("getScenariosCircuitBreak") ? circuit : null);
        AtomicInteger calls = new AtomicInteger();
        // The invoker throws rather than returning a failed result, and the thrown calls must
        // still count as failures.
        Invoker<Object, IContext> invoker = invoker(calls, () -> {
            throw new RemotingException(SDKErrorCode.SDK1551, "refused");
        });
        RpcInvocation invocation = invocation("esb-" + System.nanoTime());
        EsbCircuitBreakerFilter filter = new EsbCircuitBreakerFilter();

        for (int i = 0; i < 3; i++) {
            // The first three calls reach the invoker, and its SDK1551 passes through unchanged.
            assertEquals(SDKErrorCode.SDK1551, assertThrows(RemotingException.class,
                    () -> filter.invoke(invoker, invocation, null, dataManager)).getErrorCode());
        }
        // The fourth is refused with SDK1561 before it reaches the invoker, so calls stays at 3.
        assertEquals(SDKErrorCode.SDK1561, assertThrows(RemotingException.class,
                () -> filter.invoke(invoker, invocation, null, dataManager)).getErrorCode());
        assertEquals(3, calls.get());
    }
}
