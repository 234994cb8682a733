/*
 * Runs a provider and generic consumers over the atg protocol against an in-process ZooKeeper,
 * then checks plain replies, async delivery and how a failed result comes back. start boots
 * ZooKeeper with the scenario node and exports DefaultGenericService as M0001 on a free port. Each
 * test that needs a consumer calls consumer, which puts a new protocol config at the front of the
 * shared list, so stop destroys every config before it closes ZooKeeper. The failure test skips
 * the network and hands a built reply message straight to the listener. The last test checks the
 * protocol-buffer result wrapper on its own.
 */
package cn.com.drabevia.asdk.remoting.atg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.abus.core.device.DeviceFactory;
import cn.com.drabevia.abus.core.message.Message;
import cn.com.drabevia.abus.core.message.MessageFactory;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;
import cn.com.drabevia.asdk.remoting.atg.support.Invocations;
import cn.com.drabevia.asdk.remoting.atg.support.ProtoBufResult;
import cn.com.drabevia.asdk.remoting.atg.support.SerializeUtil;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import server.DefaultGenericService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A provider and generic consumers over protocol atg, set up as LoopServerTest and LoopClientTest
 * set up theirs, finding each other through ZooKeeper and the shipped scenario node.
 */
class AtgEndToEndTest {

    /**
     * Started once in start and closed last in stop; its port is what every protocol config
     * registers against.
     */
    private static TestingServer zookeeper;
    /**
     * Shared by all tests: the provider's config stays at the end and consumer configs are
     * inserted at the front, so the loop in stop destroys the newest consumer first and the
     * provider last.
     */
    private static List<ProtocolConfig> protocols = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        zookeeper = DemoPrograms.zooKeeperWithScenarioNode();
        protocols.add(DemoPrograms.protocol("providerDemo", zookeeper.getPort()));
        // Exported under service code M0001 with protocol atg; the consumers reference the same
        // code and protocol, which is how the registry pairs them.
        DemoPrograms.export(protocols.get(0), DemoPrograms.freePort(), new DefaultGenericService(), "M0001", "atg");
    }

    @AfterAll
    static void stop() throws Exception {
        for (ProtocolConfig protocol : protocols) {
            protocol.destroy();
        }
        zookeeper.close();
    }

    private static GenericReference consumer(boolean async) {
        // Inserting at index 0 keeps get(0) pointing at the config just made, which the next line
        // hands to the reference; async and sync consumers register under different application
        // names.
        protocols.add(0, DemoPrograms.protocol(async ? "consumerAsync" : "consumerDemo", zookeeper.getPort()));
        return DemoPrograms.reference(protocols.get(0), GenericReference.class, "M0001", async, "atg");
    }

    @Test
    void callsWithStringBodiesGetTheProvidersReplies() {
        GenericReference reference = consumer(false);
        for (String body : Arrays.asList("first body", "second body")) {
            // Calls M0001 version 1.0.0 in scenario T0001 version 1.0.0; the generic service
            // echoes its parameters, so body "first body" must come back as "param : [first
            // body]".
            String reply = reference.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList(body)).toString();
            assertTrue(reply.contains("param : [" + body + "]") && reply.contains("Hello GenericService"), reply);
        }
    }

    @Test
    void anAsyncCallIsAnsweredThroughItsListener() throws Exception {
        GenericReference reference = consumer(true);
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        // The listener is set before the call so the answer has somewhere to go; the queue holds
        // one answer, all this call should produce.
        ConsumerContext.getContext().setAsynListener(result -> answers.add(result.getValue()));

        // An async call returns null at once; the value comes through the listener, and the poll
        // below waits up to ten seconds for it.
        assertNull(reference.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("async body")));
        assertTrue(String.valueOf(answers.poll(10, TimeUnit.SECONDS)).contains("param : [async body]"));
    }

    @Test
    void aFailedResultTravelsBackAsTheSdksException() throws Exception {
        // The nanoTime suffix gives this pending result a sequence that no other call in the run
        // shares.
        AsyncResult waiting = new AsyncResult("atg-failed-" + System.nanoTime(), 10000);
        Message reply = MessageFactory.createBusinessMessage();
        // The correlation id equals the pending result's global sequence, which is what links this
        // reply to the AsyncResult whose exception is read below.
        reply.setCorrelationID(waiting.getGlobalSequence());
        reply.setDeviceSource(DeviceFactory.getPhysicalDevice("127.0.0.1", 9528));
        reply.setDeviceDestination(DeviceFactory.getPhysicalDevice());
        // Fully qualified because the abus MessageFactory imported above has the same simple name;
        // the body is a serialized failed result with code SDK1551 and text refused.
        reply.setBody(SerializeUtil.serializeResult(cn.com.drabevia.asdk.core.remoting.MessageFactory.Helper
                .createFailed(waiting.getGlobalSequence(), new RemotingException(SDKErrorCode.SDK1551, "refused"))));

        // Built with null arguments and driven directly, so no transport is involved in delivering
        // the reply.
        new AbusMessageListener(null, null).onMessage(reply);

        // The cast requires the exception to arrive as the SDK's own RemotingException, keeping
        // its code and message after serialization.
        RemotingException failure = (RemotingException) waiting.getException();
        assertEquals(SDKErrorCode.SDK1551, failure.getErrorCode());
        assertTrue(failure.getMessage().contains("refused"), failure.getMessage());
    }

    @Test
    void aSuccessfulResultHasNoException() {
        assertNull(new ProtoBufResult(Invocations.Result.newBuilder().setResponse("ok").build()).getException());
    }
}
