/*
 * Runs MonitorFilter once over a successful call with the monitor set to local, then checks the
 * record it writes to standard error. A system property selects the local log monitor. A proxied
 * data manager supplies a global monitor node that adds a teller field. System.err is swapped for
 * a buffer while the filter runs. The record is found by its Monitor header and checked field by
 * field with contains, so field order does not matter.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.MonitorBean;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.result.DefaultResult;
import cn.com.drabevia.asdk.remoting.proxy.RpcInvocation;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Per-call monitoring records as the filter chain sends them through the local log monitor.
 */
class MonitorFilterTest {

    @Test
    void localLogMonitorWritesTheCallsRecordWrappedUnderItsKey() throws Exception {
        // Set before the filter runs and cleared in the finally block, so later tests do not
        // inherit the local monitor.
        System.setProperty("asdk.runtime.esb_monitor", "local");
        // field=teller(0001) becomes the "teller":"0001" entry that the last check below expects.
        MonitorBean global = MonitorBean.valueOf("monitor://useable=true&field=teller(0001)");
        IDataManager dataManager = (IDataManager) Proxy.newProxyInstance(IDataManager.class.getClassLoader(),
                new Class<?>[] { IDataManager.class }, (p, m, args) -> m.getName().equals("getGlobalMonitor") ? global : null);
        URI uri = new URI("consumer", "abus", "127.0.0.1", 0, "application", "consumerDemo");
        @SuppressWarnings("unchecked")
        Invoker<Object, IContext> invoker = (Invoker<Object, IContext>) Proxy.newProxyInstance(
                Invoker.class.getClassLoader(), new Class<?>[] { Invoker.class },
                (p, m, args) -> m.getName().equals("getURI") ? uri : new DefaultResult("id", "pong"));
        RpcInvocation invocation = new RpcInvocation();
        invocation.setService("M0001");
        invocation.setVersion("1.0.0");
        invocation.setScenario("T0001");
        invocation.setScenarioVersion("1.0.0");

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on so each write reaches the buffer; the original stream comes back even if
        // the filter throws.
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            new MonitorFilter().invoke(invoker, invocation, null, dataManager);
        } finally {
            System.setErr(err);
            System.clearProperty("asdk.runtime.esb_monitor");
        }
        String out = log.toString(StandardCharsets.UTF_8.name());
        // The record follows a Monitor: line and sits under the ESBSERI key, so the checks read
        // only the text from that point on.
        int at = out.indexOf("Monitor:\n{\"ESBSERI\":{");
        assertTrue(at >= 0, out);
        String record = out.substring(at);
        for (String field : new String[] { "\"svcname\":\"M0001\"", "\"svcscene\":\"T0001\"", "\"errorcode\":\"SUCCESS\"",
                "\"cSendToClient\":\"pong\"", "\"reqstatus\":\"succ\"", "\"application\":\"consumerDemo\"",
                "\"teller\":\"0001\"" }) {
            assertTrue(record.contains(field), field + " in " + record);
        }
    }
}
