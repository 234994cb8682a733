/*
 * Immutable holder of four groups of string keys: global, system, service and scenario. The
 * getters return the read-only views built in the constructor.
 */
package cn.com.drabevia.asdk.core;

import java.util.Collections;
import java.util.Set;

public final class Modifies {

    private final Set<String> globals;
    private final Set<String> systems;
    private final Set<String> services;
    private final Set<String> scenarios;

    /**
     * Each set is wrapped as a read-only view, not copied, so later changes the caller makes to
     * its own sets still show through, and a null set throws NullPointerException here.
     */
    public Modifies(Set<String> globals, Set<String> systems, Set<String> services, Set<String> scenarios) {
        this.globals = Collections.unmodifiableSet(globals);
        this.systems = Collections.unmodifiableSet(systems);
        this.services = Collections.unmodifiableSet(services);
        this.scenarios = Collections.unmodifiableSet(scenarios);
    }

    public Set<String> getGlobals() {
        return globals;
    }

    public Set<String> getSystems() {
        return systems;
    }

    public Set<String> getServices() {
        return services;
    }

    public Set<String> getScenarios() {
        return scenarios;
    }
}
