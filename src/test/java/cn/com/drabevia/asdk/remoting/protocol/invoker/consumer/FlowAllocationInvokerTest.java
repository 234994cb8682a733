/*
 * Checks that the consumer-side flow-allocation invoker rewrites a call's version from a
 * gray-scale rule before it passes the call on. A proxied data manager gives the rule to the
 * invoker through the wrapped invoker's getDataManager. The wrapped invoker records the version of
 * the invocation it finally receives.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.GrayScale;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.result.DefaultResult;
import cn.com.drabevia.asdk.remoting.proxy.RpcInvocation;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Gray-scale routing as the consumer chain runs it, from the centre's global grayscale node.
 */
class FlowAllocationInvokerTest {

    @Test
    @SuppressWarnings("unchecked")
    void aSingleEntryRuleSendsEveryCallToItsVersion() throws Exception {
        // A usable rule for M0001 version 1.0.0 whose allotment has one entry, version 2.0.0 with
        // 100, so every call should move to 2.0.0.
        GrayScale grayScale = GrayScale.valueOf(
                "grayscale://servicecode=M0001&serviceversion=1.0.0&usable=true&flowallot=[2.0.0=100]");
        // Answers only getGrayScaleConfig asked with the service/version key formed from the
        // invocation; any other method or key yields null.
        IDataManager dataManager = (IDataManager) Proxy.newProxyInstance(IDataManager.class.getClassLoader(),
                new Class<?>[] { IDataManager.class },
                (p, m, args) -> m.getName().equals("getGrayScaleConfig") && "M0001/1.0.0".equals(args[0]) ? grayScale : null);
        AtomicReference<String> called = new AtomicReference<>();
        // Stands in for the next invoker: getDataManager exposes the rule source, and any other
        // method, here invoke, records the version it was handed and answers ok.
        Invoker<Object, IContext> origin = (Invoker<Object, IContext>) Proxy.newProxyInstance(
                Invoker.class.getClassLoader(), new Class<?>[] { Invoker.class }, (p, m, args) -> {
                    if (m.getName().equals("getDataManager")) {
                        return dataManager;
                    }
                    called.set(((Invocation) args[0]).getVersion());
                    return new DefaultResult("id", "ok");
                });
        RpcInvocation invocation = new RpcInvocation();
        invocation.setService("M0001");
        invocation.setVersion("1.0.0");
        invocation.setScenario("T0001");
        invocation.setScenarioVersion("1.0.0");

        // The context argument is null because the test needs only the invocation.
        new FlowAllocationInvoker<>(origin).invoke(invocation, null);

        assertEquals("2.0.0", called.get());
    }
}
