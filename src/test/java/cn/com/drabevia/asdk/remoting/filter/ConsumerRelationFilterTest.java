/*
 * Checks that the provider's consumer relation filter passes a call when the white list holds an
 * entry for the calling service that has no system code. The list is loaded into a real
 * WhiteBlackEventHandler through refresh. A proxied data manager hands out that list together with
 * a relation switch set to white. The invocation carries the consumer's service, version and
 * system code as attachments, and the filter reads them from there.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.configuration.manager.handlers.service.WhiteBlackEventHandler;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.ConsumerRelationSwitch;
import cn.com.drabevia.asdk.core.remoting.Event;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.result.DefaultResult;
import cn.com.drabevia.asdk.remoting.proxy.RpcInvocation;
import org.junit.jupiter.api.Test;

import java.util.List;

import static cn.com.drabevia.asdk.remoting.abus.DemoPrograms.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The provider's consumer relation check as the filter chain runs it, with the lists kept by the
 * configuration centre's white/black list handler.
 */
class ConsumerRelationFilterTest {

    @Test
    @SuppressWarnings("unchecked")
    void aWhiteListEntryWithoutSystemCodeLetsTheConsumerThrough() throws Exception {
        WhiteBlackEventHandler lists = new WhiteBlackEventHandler();
        // Stored under provider M0001 version 1.0.0; the entry names consumer service M0002
        // version 1.0.0 and leaves out systemcode, which is the case under test.
        lists.refresh(new NotifyBean("whitelist", "M0001", "1.0.0",
                List.of("whitelist://servicecode=M0002&serviceversion=1.0.0&useable=true")), Event.WHITELIST);
        IDataManager dataManager = proxy(IDataManager.class, (p, m, args) -> {
            if (m.getName().equals("getConsumerRelationSwitch")) {
                // switch=white selects the white list, which the data manager hands out from the
                // handler on the next line.
                return ConsumerRelationSwitch.valueOf("whitelist://switch=white&useable=true");
            }
            return m.getName().equals("getConsumerRelationWhiteList") ? lists.get("M0001", "1.0.0") : null;
        });
        URI uri = new URI("provider", "abus", "127.0.0.1", 0, "application", "providerDemo");
        Invoker<Object, IContext> invoker = proxy(Invoker.class,
                (p, m, args) -> m.getName().equals("getURI") ? uri : new DefaultResult("id", "ok"));
        RpcInvocation invocation = new RpcInvocation();
        invocation.setService("M0001");
        invocation.setVersion("1.0.0");
        invocation.setAttachment("__c_service__", "M0002");
        invocation.setAttachment("__c_version__", "1.0.0");
        // A system code is sent even though the entry has none, so the call passing shows that
        // such an entry matches any system.
        invocation.setAttachment("__c_systemcode__", "consumerDemo");

        // Getting the invoker's value ok back shows the filter passed the call on instead of
        // rejecting it.
        assertEquals("ok", new ConsumerRelationFilter()
                .invoke(invoker, invocation, proxy(IContext.class, (p, m, args) -> null), dataManager).getValue());
    }
}
