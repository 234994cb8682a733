/*
 * Builds a Ribbon DynamicServerListLoadBalancer for each rule name BalanceRuleFactory accepts and
 * checks which servers it picks. The balancer helper wraps the factory's rule in a ContextRule
 * over a fixed server list. Tests then drive picks through choose and shape them by raising
 * active-request counts, tripping servers with connection failures or marking servers dead. JUnit
 * makes a new test instance per method, so the servers a, b and c are fresh and setAlive changes
 * stay within one test.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ribbon;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.ClientSupports;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each rule BalanceRuleFactory builds, wrapped in a ContextRule and set on a balancer the way
 * DefaultRibbonLoadBalancerClient builds them.
 */
class BalanceRuleFactoryTest {
    /**
     * a and b share zone z1 and c sits alone in z2, all on port 80.
     */
    private final Server a = server("a", "z1");
    private final Server b = server("b", "z1");
    private final Server c = server("c", "z2");

    private static Server server(String host, String zone) {
        Server server = new Server(host, 80);
        server.setZone(zone);
        return server;
    }

    /**
     * The application name reappears in the weighted rule's timer thread name, which timerThread
     * looks for, and loadbalance.maxtime 100 bounds the retry rule's wait. The initial and updated
     * lists return the same servers, so a refresh never changes them.
     */
    private static DynamicServerListLoadBalancer<Server> balancer(String rule, String name, final List<Server> servers) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("loadbalance.rule", rule);
        parameters.put("application", name);
        parameters.put("loadbalance.maxtime", "100");
        IClientConfig config = ClientSupports.configWithPros(parameters);
        IRule contextRule = new ContextRule(BalanceRuleFactory.create(parameters));
        ServerList<Server> list = new ServerList<Server>() {
            @Override
            public List<Server> getInitialListOfServers() {
                return servers;
            }

            @Override
            public List<Server> getUpdatedListOfServers() {
                return servers;
            }
        };
        return ClientSupports.balancerWithConfig(config, list, null, contextRule, ClientSupports.pingWithConfig(config),
                ClientSupports.updaterWithConfig(config));
    }

    /**
     * Each pick uses a null key.
     */
    private static List<Server> choose(DynamicServerListLoadBalancer<Server> lb, int times) {
        List<Server> chosen = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            chosen.add(lb.chooseServer(null));
        }
        return chosen;
    }

    /**
     * Records three successive connection failures, which the tests below rely on to have the
     * stats treat the server as tripped.
     */
    private static void trip(LoadBalancerStats stats, Server server) {
        for (int i = 0; i < 3; i++) {
            stats.getSingleServerStat(server).incrementSuccessiveConnectionFailureCount();
        }
    }

    @Test
    void roundRobinTakesEachServerInTurnAndIsTheDefault() {
        // An unknown rule name must behave like round.
        for (String rule : new String[] { "round", "unknown" }) {
            List<Server> chosen = choose(balancer(rule, "round", List.of(a, b, c)), 6);
            assertEquals(Set.of(a, b, c), new HashSet<>(chosen.subList(0, 3)));
            // The second three picks repeat the first three in the same order, which only a strict
            // rotation gives.
            assertEquals(chosen.subList(0, 3), chosen.subList(3, 6));
        }
    }

    @Test
    void randomPicksEveryServerOfTheList() {
        // Ninety random picks; the test asks only that each of the three servers appears at least
        // once.
        assertEquals(Set.of(a, b, c), new HashSet<>(choose(balancer("random", "random", List.of(a, b, c)), 90)));
    }

    @Test
    void bestAvailableTakesTheLeastLoadedAndFallsBackToRoundRobinWhenAllAreTripped() {
        DynamicServerListLoadBalancer<Server> lb = balancer("best", "best", List.of(a, b, c));
        LoadBalancerStats stats = lb.getLoadBalancerStats();
        // a carries two active requests, b one and c none, so the least-loaded c wins all three
        // picks.
        stats.incrementActiveRequestsCount(a);
        stats.incrementActiveRequestsCount(a);
        stats.incrementActiveRequestsCount(b);
        assertEquals(List.of(c, c, c), choose(lb, 3));

        trip(stats, a);
        trip(stats, b);
        trip(stats, c);
        // With every server tripped no least-loaded candidate is left, and the picks spread over
        // all three as round robin would spread them.
        assertEquals(Set.of(a, b, c), new HashSet<>(choose(lb, 3)));
    }

    @Test
    void availabilityFilteringAndZoneAvoidanceSkipATrippedServer() {
        for (String rule : new String[] { "available", "zone" }) {
            DynamicServerListLoadBalancer<Server> lb = balancer(rule, rule, List.of(a, b, c));
            // Only c is tripped, so ten picks must all land on a or b.
            trip(lb.getLoadBalancerStats(), c);
            assertEquals(Set.of(a, b), new HashSet<>(choose(lb, 10)));
        }
    }

    @Test
    void retryGivesNullAfterItsMaxTimeWhenNoServerIsAlive() {
        DynamicServerListLoadBalancer<Server> lb = balancer("retry", "retry", List.of(a, b));
        // A first pick succeeds while both servers are alive.
        assertNotNull(lb.chooseServer(null));
        a.setAlive(false);
        b.setAlive(false);
        long start = System.currentTimeMillis();
        assertNull(lb.chooseServer(null));
        // The rule keeps trying until loadbalance.maxtime, 100 ms, runs out; 90 leaves slack for
        // timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 90);
        // Clears the interrupt flag in case the timed choose left it set, so later work on this
        // thread is not interrupted.
        Thread.interrupted();
    }

    @Test
    void esbGatewayPrefersSystemsOfItsAreaOverGateways() {
        Server out = instance("M0001OutGoing", "10.0.0.1");
        Server local = instance("M0001", "10.0.0.2");
        // out advertises service M0001OutGoing and local plain M0001, both under the same scenario
        // key.
        DynamicServerListLoadBalancer<Server> lb = balancer("esbGateway", "esb", List.of(out, local));
        ((ContextRule) lb.getRule()).doUpdate();
        assertEquals(List.of(local, local), choose(lb, 2));
        local.setAlive(false);
        // With the local system dead, the gateway is the only choice left.
        assertSame(out, lb.chooseServer(null));
    }

    private static Server instance(String service, String host) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("service", service);
        // RibbonServerInstance builds the Ribbon server from the scenario key and a provider URI
        // that carries the service parameter.
        return new RibbonServerInstance("M0001/1.0.0/T0001/1.0.0",
                new URI("provider", "abus", host, 20880, parameters)).get();
    }

    @Test
    void weightedResponseTimeChoosesAndItsTimerStopsWhenTheWrappedRuleIsDestroyed() throws Exception {
        DynamicServerListLoadBalancer<Server> lb = balancer("weight", "weighted", List.of(a, b));
        assertEquals(Set.of(a, b), new HashSet<>(choose(lb, 4)));
        // The weighted rule runs a timer thread named after the application.
        Thread timer = timerThread("weighted");
        assertNotNull(timer);

        // Destroying the ContextRule must reach the wrapped rule and stop its timer; join waits up
        // to five seconds for the thread to end.
        BalanceRuleFactory.destroy(lb.getRule());
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    private static Thread timerThread(String name) {
        // Scans all live threads by name; null means no such timer is running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("NFLoadBalancer-serverWeightTimer-" + name)) {
                return thread;
            }
        }
        return null;
    }
}
