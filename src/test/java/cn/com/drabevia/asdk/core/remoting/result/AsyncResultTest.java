/*
 * Tests AsyncResult as a future keyed by its id: the static responseReceived or exceptionCaught,
 * given that id, completes the matching instance from any thread. Listeners added before
 * completion run when it completes, and listeners added after it run as well. An expired timed get
 * throws TimeoutException and still leaves the future open for a later failure, which get then
 * reports as ExecutionException.
 */
package cn.com.drabevia.asdk.core.remoting.result;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The future behaviour of AbstractFuture, through the SDK's own AsyncResult.
 */
class AsyncResultTest {

    @Test
    void completesFromAnotherThreadAndNotifiesListenersBeforeAndAfter() throws Exception {
        AsyncResult future = new AsyncResult(5000);
        List<String> seen = new CopyOnWriteArrayList<>();
        future.addListener(f -> seen.add("before:" + f.getNow()));
        assertFalse(future.isDone());

        // The reply is delivered by id on another thread, so get on the test thread must wait
        // until it arrives.
        Thread responder = new Thread(() -> AsyncResult.responseReceived(future.getId(), (Object) "pong"));
        responder.start();

        assertEquals("pong", future.get());
        responder.join();
        assertTrue(future.isDone() && future.isSuccess());
        // This listener is added after completion and still sees the value, so seen ends with both
        // entries in order.
        future.addListener(f -> seen.add("after:" + f.getNow()));
        assertEquals(List.of("before:pong", "after:pong"), seen);
    }

    @Test
    void timedGetThrowsTimeoutAndFailureIsKept() throws Exception {
        AsyncResult future = new AsyncResult(5000);
        // This timeout comes from get alone; the failure delivered next is what the future finally
        // holds.
        assertThrows(TimeoutException.class, () -> future.get(10, TimeUnit.MILLISECONDS));
        AsyncResult.exceptionCaught(future.getId(), new IllegalStateException("boom"));
        ExecutionException e = assertThrows(ExecutionException.class, future::get);
        assertTrue(e.getCause() instanceof IllegalStateException);
        assertFalse(future.isSuccess());
    }

    @Test
    void valueOfAFutureThatTimedOutIsTheTimeout() {
        // No reply or failure is ever delivered here, so the value reported for this 100 ms future
        // is a TimeoutException.
        assertTrue(new AsyncResult(100).getValue() instanceof TimeoutException);
    }
}
