package cn.com.drabevia.asdk.configuration.zookeeper;

import cn.com.drabevia.asdk.common.ZookeeperHelper;
import cn.com.drabevia.asdk.core.configuration.StructureStateListener;

import java.util.HashSet;
import java.util.Set;

import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * Fans node deletion and creation out to its listeners. The last state is kept so that listeners
 * added later are told it at once.
 */
public class StateCuratorWatcher implements CuratorWatcher {

    private final Set<StructureStateListener> listeners = new HashSet<StructureStateListener>();

    private ZookeeperHelper helper;

    private volatile StructureStateListener.State lastState;

    private volatile boolean stopped;

    public StateCuratorWatcher(ZookeeperHelper helper, StructureStateListener listener) {
        this.listeners.add(listener);
        this.helper = helper;
    }

    /**
     * Copies the listener set at this moment and shares the helper.
     */
    public StateCuratorWatcher(StateCuratorWatcher watcher) {
        this.listeners.addAll(watcher.listeners);
        this.helper = watcher.helper;
    }

    @Override
    public void process(WatchedEvent event) throws Exception {
        // A watcher its center no longer holds neither notifies nor rearms; the next doWatch
        // registers a fresh one.
        if (stopped) {
            return;
        }
        // Other event types notify no one but still rearm the watch below.
        if (event.getType() == Watcher.Event.EventType.NodeDeleted) {
            notify(StructureStateListener.State.inactive);
        } else if (event.getType() == Watcher.Event.EventType.NodeCreated) {
            notify(StructureStateListener.State.activated);
        }

        // Re-register the watch; a failure is reported as inactive
        try {
            // ZooKeeper watches fire once, so the watch is set again after every event until the
            // center stops this watcher.
            if (!stopped) {
                this.helper.watch(event.getPath(), this, false, false, null);
            }

        } catch (Exception e) {
            notify(StructureStateListener.State.inactive);
        }

    }

    public synchronized void notify(StructureStateListener.State state) {

        for (StructureStateListener listener : listeners) {
            listener.stateChanged(state);
        }

        // Set only after every listener has run. Being synchronized, addListener sees either the
        // state before or after a whole notify.
        lastState = state;
    }

    public void stop() {
        stopped = true;
    }

    public synchronized void addListener(StructureStateListener listener) {

        this.listeners.add(listener);

        // A new listener receives the current state at once. The replay happens even when an equal
        // listener is already in the set.
        if (lastState != null) {
            listener.stateChanged(lastState);
        }

    }
}
