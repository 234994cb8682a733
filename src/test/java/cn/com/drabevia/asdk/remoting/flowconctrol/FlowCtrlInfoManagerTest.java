package cn.com.drabevia.asdk.remoting.flowconctrol;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * System flow control as FullFeatureProviderDelegete feeds it: the system's flow-control node, then
 * its provider list, which splits maxflow among the providers.
 */
class FlowCtrlInfoManagerTest {

    private static SysFlowctrlService configure(String system, String strategy) {
        new FlowCtrlInfoManager(system);
        FlowCtrlInfoManager manager = FlowCtrlInfoManager.getInstance(system);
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
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
        assertEquals(List.of(true, true, false), consume(service, 3));

        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
        assertEquals(List.of(true), consume(service, 1));
    }

    @Test
    void theFirstLimitsWrittenAfterTheProviderListApply() throws Exception {
        String system = "firstWriteSystem";
        new FlowCtrlInfoManager(system);
        FlowCtrlInfoManager manager = FlowCtrlInfoManager.getInstance(system);
        manager.refreshProviders(system, List.of("abus://127.0.0.1:20880/M0001?application=" + system));
        manager.refreshSysFlowcontrol(system,
                new ArrayList<>(List.of("providerflowcontrol://maxflow=2&strategy=tps&useable=true")));
        manager.refreshSysChlFlowcontrol(system, new ArrayList<>(List.of(
                "channelflowcontrol://flowchannelcode=c1&maxflow=2&strategy=tps&useable=true")));
        manager.refreshPhyGrpFlowcontrol(system, new ArrayList<>(List.of(
                "physicalgroupflowcontrol://physicalgroup=firstWriteGroup&maxflow=2&strategy=tps&useable=true")));
        manager.refreshPhyGrpChlFlowcontrol(system, new ArrayList<>(List.of(
                "physicalgroupchlflowcontrol://physicalgroup=firstWriteGroup&flowchannelcode=c1&maxflow=2&strategy=tps&useable=true")));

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
        assertEquals(List.of(true, true, false), consume(service, 3));
        service.returnToken(true);
        assertEquals(List.of(true, false), consume(service, 2));
    }
}
