/*
 * Checks which tokens are granted or refused by the flow control services that FlowCtrlInfoManager
 * builds from configuration strings. Each test uses its own system name, creates the manager and
 * fetches it, and feeds flow control nodes and, where needed, the provider list through the
 * refresh methods. It then looks up the resulting service for that system. The tps tests align to
 * a second boundary before consuming because their limits count within one second. The cv tests
 * need no waiting because a token stays taken until it is returned. Further tests cover CV
 * directly, SysFlowctrlFilter under a priority switch, and PriorityService following a changed
 * priority list.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.result.DefaultResult;
import cn.com.drabevia.asdk.remoting.filter.SysFlowctrlFilter;
import cn.com.drabevia.asdk.remoting.proxy.RpcInvocation;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static cn.com.drabevia.asdk.remoting.abus.DemoPrograms.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * System flow control as FullFeatureProviderDelegete feeds it: the system's flow-control node, then
 * its provider list, which splits maxflow among the providers.
 */
class FlowCtrlInfoManagerTest {

    /**
     * Constructed and then fetched by getInstance, the order every test here follows.
     */
    private static SysFlowctrlService configure(String system, String strategy) {
        new FlowCtrlInfoManager(system);
        FlowCtrlInfoManager manager = FlowCtrlInfoManager.getInstance(system);
        // maxflow=4 is split over the two providers listed next, so each share is 2, as the true,
        // true, false results show.
        manager.refreshSysFlowcontrol(system,
                new ArrayList<>(List.of("sysflowcontrol://maxflow=4&strategy=" + strategy + "&useable=true")));
        manager.refreshProviders(system, List.of("abus://127.0.0.1:20880/M0001?application=" + system,
                "abus://127.0.0.2:20880/M0001?application=" + system));
        SysFlowctrlService service = SysFlowctrlService.get(system);
        assertTrue(service.isUsable());
        return service;
    }

    private static List<Boolean> consume(AbstractFlowctrlService service, int times) {
        List<Boolean> tokens = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            tokens.add(service.consumeToken());
        }
        return tokens;
    }

    @Test
    void tpsRefusesCallsOverEachProvidersShareWithinOneSecond() throws Exception {
        SysFlowctrlService service = configure("tpsSystem", "tps");
        // Sleeps to 20 ms past the next whole second, e.g. at 12.340 s it sleeps 1000 - 340 + 20 =
        // 680 ms to 13.020 s, so all three calls fall in one second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
        assertEquals(List.of(true, true, false), consume(service, 3));

        // In the next second the count starts over, so a call passes again.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
        assertEquals(List.of(true), consume(service, 1));
    }

    @Test
    void theFirstLimitsWrittenAfterTheProviderListApply() throws Exception {
        String system = "firstWriteSystem";
        new FlowCtrlInfoManager(system);
        FlowCtrlInfoManager manager = FlowCtrlInfoManager.getInstance(system);
        // The provider list comes first here and has one provider, so each maxflow of 2 stays
        // whole and the limits written next apply at once.
        manager.refreshProviders(system, List.of("abus://127.0.0.1:20880/M0001?application=" + system));
        manager.refreshSysFlowcontrol(system,
                new ArrayList<>(List.of("providerflowcontrol://maxflow=2&strategy=tps&useable=true")));
        // Channel c1, the physical group and the group-channel pair each get maxflow 2 with tps,
        // and each is checked on its own below.
        manager.refreshSysChlFlowcontrol(system, new ArrayList<>(List.of(
                "channelflowcontrol://flowchannelcode=c1&maxflow=2&strategy=tps&useable=true")));
        manager.refreshPhyGrpFlowcontrol(system, new ArrayList<>(List.of(
                "physicalgroupflowcontrol://physicalgroup=firstWriteGroup&maxflow=2&strategy=tps&useable=true")));
        manager.refreshPhyGrpChlFlowcontrol(system, new ArrayList<>(List.of(
                "physicalgroupchlflowcontrol://physicalgroup=firstWriteGroup&flowchannelcode=c1&maxflow=2&strategy=tps&useable=true")));

        // Aligned to a second boundary as above, so each run of three calls falls within one
        // second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
        assertEquals(List.of(true, true, false), consume(SysFlowctrlService.get(system), 3));
        assertEquals(List.of(true, true, false), consume(SysFlowCtrlChlService.get(system).getChannelFlowctrlService("c1"), 3));
        assertEquals(List.of(true, true, false),
                consume(GroupFlowctrlServiceManager.get(system).getGroupFlowctrlService("firstWriteGroup"), 3));
        assertEquals(List.of(true, true, false), consume(
                GroupChlFlowctrlServiceManager.getInstance(system).getChannelFlowctrlService("firstWriteGroup", "c1"), 3));
    }

    @Test
    void cvRefusesCallsOverTheConcurrencyUntilATokenIsReturned() {
        SysFlowctrlService service = configure("cvSystem", "cv");
        // With cv, maxflow 4 over two providers again gives 2 concurrent calls, so the third is
        // refused while the first two hold their tokens.
        assertEquals(List.of(true, true, false), consume(service, 3));
        // With both tokens held, a MID priority call is refused while a HIGH one still passes.
        assertFalse(service.passOrNot(Priority.MID));
        assertTrue(service.passOrNot(Priority.HIGH));
        // Returning one token frees one place, so one more call passes and the next is refused.
        service.returnToken(true);
        assertEquals(List.of(true, false), consume(service, 2));
    }

    @Test
    void cvLoweringTheLimitKeepsTheTokensInUse() {
        // A limit of 100 with 20 tokens taken; lowering it to 60 keeps those 20 in use, so 60 - 20
        // = 40 more are granted before consumeToken returns false.
        CV cv = new CV(100);
        for (int i = 0; i < 20; i++) {
            cv.consumeToken();
        }
        cv.changeToken(60);
        int granted = 0;
        while (cv.consumeToken()) {
            granted++;
        }
        assertEquals(40, granted);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCallWithoutPriorityPassesWhileThePrioritySwitchIsOn() throws Exception {
        String system = "prioritySystem";
        new FlowCtrlInfoManager(system);
        // Turns the priority switch on for the system with high and mid thresholds; the call below
        // carries no priority at all.
        FlowCtrlInfoManager.getInstance(system).refreshPriorityInfo(system, new ArrayList<>(List.of(
                "priority://useable=true&hhighlevel=0.8&hlowlevel=0.75&mhighlevel=0.7&mlowlevel=0.6")));
        // The URI's application parameter is the system name configured above.
        URI uri = new URI("provider", "abus", "127.0.0.1", 20880, "application", system);
        Invoker<Object, IContext> invoker = proxy(Invoker.class,
                (p, m, args) -> m.getName().equals("getURI") ? uri : new DefaultResult("id", "ok"));

        // An empty invocation and a data manager that answers null to everything; the value ok
        // shows that the filter let the call pass.
        assertEquals("ok", new SysFlowctrlFilter()
                .invoke(invoker, new RpcInvocation(), null, proxy(IDataManager.class, (p, m, args) -> null)).getValue());
    }

    @Test
    void aChangedPriorityListKeepsTheEntriesThatStay() {
        String system = "priorityChangeSystem";
        new FlowCtrlInfoManager(system);
        FlowCtrlInfoManager manager = FlowCtrlInfoManager.getInstance(system);
        String first = "priority://useable=true&hhighlevel=0.8&hlowlevel=0.75&mhighlevel=0.7&mlowlevel=0.6";
        String second = "priority://useable=true&hhighlevel=0.9&hlowlevel=0.85&mhighlevel=0.5&mlowlevel=0.4";
        manager.refreshPriorityInfo(system, new ArrayList<>(List.of(first)));
        // The second list replaces the first, so its hhighlevel of 0.9 becomes current.
        manager.refreshPriorityInfo(system, new ArrayList<>(List.of(second)));
        assertEquals(0.9, PriorityService.get(system).getHhighpriority());

        // A list with both entries followed by one with only first leaves 0.8, so first is kept as
        // the entry that stays while second is dropped.
        manager.refreshPriorityInfo(system, new ArrayList<>(List.of(first, second)));
        manager.refreshPriorityInfo(system, new ArrayList<>(List.of(first)));
        assertEquals(0.8, PriorityService.get(system).getHhighpriority());
    }

    @Test
    void aChannelLimitWithTheCvStrategyCountsConcurrentCalls() {
        String system = "channelCvSystem";
        new FlowCtrlInfoManager(system);
        FlowCtrlInfoManager.getInstance(system).refreshSysChlFlowcontrol(system, new ArrayList<>(List.of(
                "channelflowcontrol://flowchannelcode=c1&maxflow=2&strategy=cv&useable=true")));
        // Channel services are looked up by system, then by channel code c1.
        ChannelFlowctrlService channel = SysFlowCtrlChlService.get(system).getChannelFlowctrlService("c1");
        assertEquals(TrategyType.CV, channel.getTrategyType());
        // With cv, the maxflow of 2 caps concurrent calls; no token is returned, so the third is
        // refused.
        assertEquals(List.of(true, true, false), consume(channel, 3));
    }
}
