package cn.com.drabevia.asdk.core.monitor;

import java.util.Collection;

/**
 *  Registry for {@link Monitor}s. The intended use is to allow different components to share
 *  {@link Monitor} objects. To share an monitor a component must know where the monitor is registered.
 */
public interface MonitorRegistry {

    /**
     * Returns all of the {@link Monitor}s registered via a call to
     * {@link #register(Monitor monitor)}.
     */
    public Collection<Monitor<?>> getRegisteredMonitors();

    /**
     * Register a new {@link Monitor}.
     *
     * @param monitor
     *     The new monitor.
     */
    public void register(Monitor<?> monitor);

    /**
     * Unregister the instrumentation {@link Monitor} provided.
     *
     * @param monitor
     *     Previously registered monitor.
     */
    public void unregister(Monitor<?> monitor);

    /**
     * Checks if the {@link Monitor} has been registered.
     *
     * @param monitor
     *     The {@link Monitor} instance to be checked for existing within the registry.
     * @return
     *     boolean indicating the existence of the {@link Monitor}
     *
     */
    public boolean isRegistered(Monitor<?> monitor);

}
