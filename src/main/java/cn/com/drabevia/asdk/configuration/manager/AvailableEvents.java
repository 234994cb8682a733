/*
 * Groups configuration events into four fixed, read-only categories: scenario, service, system and
 * global. All four sets are filled once, in the static initializer, when the class is loaded.
 */
package cn.com.drabevia.asdk.configuration.manager;

import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static cn.com.drabevia.asdk.core.remoting.Event.*;

public class AvailableEvents {

    public static final Set<Event> SCENARIOS;
    public static final Set<Event> SERVICES;
    public static final Set<Event> SYSTEM;
    public static final Set<Event> GLOBAL;

    static {
        // Each group is built in a local mutable set and published only after wrapping, so no
        // reference to a writable copy escapes.
        Set<Event> servicesTmp = new HashSet<Event>();
        servicesTmp.add(SERVICE_CH_FLOWCONTROL);
        servicesTmp.add(SERVICE_FLOWCONTROL);
        servicesTmp.add(BLACKLIST);
        servicesTmp.add(WHITELIST);
        servicesTmp.add(RELATIONCTRL);
        servicesTmp.add(SERVICE_PROPERTIES);

        Set<Event> scenariosTmp = new HashSet<Event>();
        scenariosTmp.add(SCENARIOS_FLOWCONTROL);
        scenariosTmp.add(SCENARIOS_CH_FLOWCONTROL);
        // Service-level monitor events are put in the scenario group here, not in the service
        // group.
        scenariosTmp.add(SERVICE_MONITOR);
        scenariosTmp.add(RELATION);
        scenariosTmp.add(SCENARIOSCODE);
        scenariosTmp.add(RULECODE);
        scenariosTmp.add(MONITOR);

        Set<Event> systemTmp = new HashSet<Event>();
        systemTmp.add(PROVIDER);
        systemTmp.add(CRELATION);
        systemTmp.add(FLOW_CONSUMER);
        systemTmp.add(SYSTEM_MONITOR);
        systemTmp.add(CHANNEL_FLOWCONTROL);
        systemTmp.add(SYSTEMCODE);
        systemTmp.add(PROVIDER_FLOWCONTROL);
        systemTmp.add(PHYSICAL_GROUP_FLOWCONTROL);
        systemTmp.add(PHYSICAL_GROUP_CHL_FLOWCONTROL);
        systemTmp.add(PRIORITY);
        systemTmp.add(CONSUMER_FLOWCONTROL);
        systemTmp.add(CIRCUITBREAK);
        systemTmp.add(LOADBALANCE);
        systemTmp.add(DYNAMIC_SERVICE);
        systemTmp.add(SYSTEM_CIRCUIT_BREAK);

        Set<Event> globalTmp = new HashSet<Event>();
        globalTmp.add(GLOBE_MONITOR);
        globalTmp.add(SLEUTH);
        globalTmp.add(Event.GRAYSCALE);
        globalTmp.add(Event.ORGFLOW);

        // The unmodifiable wrappers make add or remove on the public sets throw
        // UnsupportedOperationException. The temporary sets go out of scope here, so the contents
        // are fixed once the class is initialized.
        SCENARIOS = Collections.unmodifiableSet(scenariosTmp);
        SERVICES = Collections.unmodifiableSet(servicesTmp);
        SYSTEM = Collections.unmodifiableSet(systemTmp);
        GLOBAL = Collections.unmodifiableSet(globalTmp);
    }
}
