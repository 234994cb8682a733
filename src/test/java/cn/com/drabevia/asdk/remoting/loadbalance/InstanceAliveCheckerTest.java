package cn.com.drabevia.asdk.remoting.loadbalance;

import cn.com.drabevia.abus.core.transport.TransportException;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;
import cn.com.drabevia.asdk.remoting.abus.AbusProtocol;
import com.netflix.loadbalancer.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ConnectException;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The alive check the balancing invoker runs on a failed call, with failures as the abus invoker
 * raises them, on the instances the Ribbon balancer chooses from, with the catchable classes the
 * abus protocol adds when it is loaded.
 */
class InstanceAliveCheckerTest {

    @BeforeAll
    static void loadTheAbusProtocol() throws ClassNotFoundException {
        Class.forName(AbusProtocol.class.getName());
    }

    private static boolean disables(Throwable failure) {
        RibbonServerInstance instance = new RibbonServerInstance("M0001/1.0.0/T0001/1.0.0",
                new URI("provider", "abus", "127.0.0.1", 20881));
        InstanceAliveChecker.disableIfNecessary(instance, failure);
        return !instance.<Server>get().isReadyToServe();
    }

    @Test
    void aRefusedConnectionInTheCauseChainDisablesAndAServiceFailureDoesNot() {
        assertTrue(disables(new RemotingException(new TransportException("cannot connect to 127.0.0.1:20881",
                new ConnectException("Connection refused")))));
        assertFalse(disables(new RemotingException(SDKErrorCode.SDK1551, "系统流量达到最大值")));
    }
}
