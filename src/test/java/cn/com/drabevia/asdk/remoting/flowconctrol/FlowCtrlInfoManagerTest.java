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

    private static List<Boolean> consume(SysFlowctrlService service, int times) {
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
    void cvRefusesCallsOverTheConcurrencyUntilATokenIsReturned() {
        SysFlowctrlService service = configure("cvSystem", "cv");
        assertEquals(List.of(true, true, false), consume(service, 3));
        service.returnToken(true);
        assertEquals(List.of(true, false), consume(service, 2));
    }
}
